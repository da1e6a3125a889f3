/*
 * Holds one video's file path for AdapterVideoItem, along with status and flag values.
 */
package com.fenrevel.reversevideoeditor.videogallery;

public class CustomList_VideoItem {

    public String url = null;
    public boolean status = false;
    Object obj;
    boolean flag;

    public CustomList_VideoItem(Object object, boolean flag) {

        this.obj = object;
        this.flag = flag;
    }

    /**
     * AdapterBucket builds items with this constructor, passing the DATA path and false for both
     * status and flag.
     */
    public CustomList_VideoItem(String url, boolean status, boolean flag) {

        this.url = url;
        this.status = status;
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }

    public Object getObj() {
        return obj;
    }

}
