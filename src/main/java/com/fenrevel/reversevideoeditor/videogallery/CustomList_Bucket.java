/*
 * Holds one video folder for the grid: its id, its display name and the path of a video used as
 * its thumbnail.
 */
package com.fenrevel.reversevideoeditor.videogallery;

public class CustomList_Bucket {
    /** The id of this bucket. */
    public int bucketId;

    /** The bucket display name. */
    public String bucketName;
    public String bucketUrl=null;
    Object obj;
    boolean flag;




    public CustomList_Bucket(int id, String name,String bucketArt, boolean flag) {
        bucketId = id;
        // A null name becomes an empty string, so bucketName is never null after this constructor.
        bucketName = ensureNotNull(name);
        bucketUrl=bucketArt;
        this.flag=flag;
    }

    public CustomList_Bucket(Object object, boolean flag) {

        this.obj=object;
        this.flag=flag;
    }




    public Object getObj() {
        return obj;
    }

    public boolean getFlag() {
        return flag;
    }

    /**
     * Identity is bucketId alone, so list contains treats rows of the same folder as duplicates
     * whatever their name or path.
     */
    @Override
    public int hashCode() {
        return bucketId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CustomList_Bucket)) return false;
        CustomList_Bucket bucket = (CustomList_Bucket) obj;
        return bucketId == bucket.bucketId;
    }

    public static String ensureNotNull(String value) {
        if(value==null){

            value= "";
        }
        return value;

    }
}
