/*
 * Hands out one lazily created Gson shared across the process; the public field can also be set
 * directly.
 */
package com.peldatro.americanbbw.util;

public class GsonHolder {

    public static com.google.gson.Gson gson;

    public static com.google.gson.Gson getGson() {
        if (gson == null)
            gson = new com.google.gson.Gson();
        return gson;
    }
}
