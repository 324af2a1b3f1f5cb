/*
 * Mutable record of one gallery item: id, name, content, owner, and like and comment counts.
 */
package com.peldatro.americanbbw.objects;

public class oGallery {

    /**
     * Likers comes before cmts; both are int, so swapped arguments still compile.
     */
    public oGallery(int id, String name, String content, String user, int likers, int cmts) {
        this.mID = id;
        this.mName = name;
        this.mContent = content;
        this.mUser = user;
        this.mCmts = cmts;
        this.mLikers = likers;
    }

    public int mID;
    public String mName;
    public String mContent;
    public String mUser;
    public int mLikers;
    public int mCmts;
}
