/*
 * Row model for one user in the likers list; tabFavLiked fills it from JSON, uses mID as its
 * paging cursor and matches rows by mUsername.
 */
package com.peldatro.americanbbw.objects;

public class oLiker {

    /**
     * Icon is a flag, not an image; tabFavLiked reads it with getBoolean.
     */
    public oLiker(int id, String username, boolean icon, String age, String gender, String sexuality, String status, String county) {
        this.mID = id;
        this.mUsername = username;
        this.mIcon = icon;
        this.mAge = age;
        this.mGender = gender;
        this.mStatus = status;
        this.mSexuality = sexuality;
        this.mCounty = county;
    }

    public int mID;
    public String mUsername;
    public boolean mIcon;
    public String mAge;
    public String mGender;
    public String mStatus;
    public String mSexuality;
    public String mCounty;
}
