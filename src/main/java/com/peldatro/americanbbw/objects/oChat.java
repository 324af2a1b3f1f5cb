/*
 * Holds one chat entry, a user and a message, whose fields Gson maps to the keys "u" and "m" given
 * by the Username and Message constants.
 */
package com.peldatro.americanbbw.objects;

import com.google.gson.annotations.SerializedName;

public class oChat {
    static public final String Username = "u";
    static public final String Message = "m";

    @SerializedName(value = Username)
    public String u;
    @SerializedName(value = Message)
    public String m;

    /**
     * tabChat builds instances through DataSnapshot.getValue, which needs this no-argument
     * constructor.
     */
    public oChat(){}

    public oChat(String user, String message) {
      this.u = user;
      this.m = message;
    }

    public String getM() {
            return m;
        }

    public String getU() {
        return u;
    }

    public void setM(String message) {
        this.m = message;
    }

    public void setU(String name) {
        this.u = name;
    }
}
