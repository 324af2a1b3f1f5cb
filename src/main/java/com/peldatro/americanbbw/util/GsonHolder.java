package com.peldatro.americanbbw.util;

public class GsonHolder {

    public static com.google.a.e gson;

    /**
     * Created on the first call and reused afterwards. The public field can also be read or set
     * directly.
     */
    public static com.google.a.e getGson() {
        if (gson == null)
            gson = new com.google.a.e();
        return gson;
    }
}
