/*
 * Mutable record of one gallery comment: id, author, date and content, with the date held as a
 * String.
 */
package com.peldatro.americanbbw.objects;

public class oGalleryComment {

    public oGalleryComment(int id, String user, String date, String content) {
        this.mID = id;
        this.mUser = user;
        this.mDate = date;
        this.mContent = content;
    }

    public int mID;
    public String mUser;
    public String mDate;
    public String mContent;
}
