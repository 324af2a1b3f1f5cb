/*
 * Mutable record of one message: sender, content, photos, creation time as a String, id and viewed
 * flag.
 */
package com.peldatro.americanbbw.objects;

public class oMsg {

    /**
     * The first four parameters are all Strings, so their order is not checked by the compiler.
     */
    public oMsg(String username, String content, String photos, String create, int id, boolean viewed) {
        this.mUsername = username;
        this.mContent = content;
        this.mId = id;
        this.mPhotos = photos;
        this.mCreate = create;
        this.mViewed = viewed;
    }

    public String mUsername;
    public String mContent;
    public int mId;
    public String mPhotos;
    public String mCreate;
    public boolean mViewed;
}
