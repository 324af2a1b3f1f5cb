/*
 * Read-only chat entry that also carries its database key as the index; the three constants are
 * the JSON keys tabChat reads from stored history.
 */
package com.peldatro.americanbbw.objects;

public class oChatIndexed {
    static public final String Username = "user";
    static public final String Message = "message";
    static public final String Index = "index";

    private String index;
    private String user;
    private String message;

    /**
     * Argument order is index, user, message, unlike the field order.
     */
    public oChatIndexed(String index, String user, String message) {
      this.user = user;
      this.message = message;
      this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public String getMsg() {
        return message;
    }

    public String getUser() {
        return user;
    }
}
