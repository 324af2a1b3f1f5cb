/*
 * Profile summary holding oLiker's fields without the id: username, icon flag, age, gender,
 * sexuality, status and county.
 */
package com.peldatro.americanbbw.objects;

public class oSimpProfile {

    /**
     * Sexuality is passed before status, while the fields declare status first.
     */
    public oSimpProfile(String username, boolean icon, String age, String gender, String sexuality, String status, String county) {
        this.mUsername = username;
        this.mIcon = icon;
        this.mAge = age;
        this.mGender = gender;
        this.mStatus = status;
        this.mSexuality = sexuality;
        this.mCounty = county;
    }

    public String mUsername;
    public boolean mIcon;
    public String mAge;
    public String mGender;
    public String mStatus;
    public String mSexuality;
    public String mCounty;
}
