/*
 * Holds one grid entry: the video's file path in url and a status flag, with obj as a payload set
 * only by the one-argument constructor.
 */
package com.fenrevel.reversevideoeditor.mycreations;

public class MyCreationsMediaModel {
    public String url = null;
    public boolean status = false;
    public Object obj;

    public Object getObj() {
        return obj;
    }

    public MyCreationsMediaModel(Object obj) {
        this.obj = obj;
    }

    public MyCreationsMediaModel(String url, boolean checked) {
        this.url = url;
        this.status = checked;
    }

}
