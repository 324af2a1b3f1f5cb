/*
 * Loads drawables by resource id once and hands back the same Drawable object on later calls. They
 * are keyed by the id's decimal text in a static map that lives for the process.
 */
package com.peldatro.americanbbw.util;

import android.graphics.drawable.Drawable;

import com.peldatro.americanbbw.exApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DrawableCache
{
    private static HashMap<String,Drawable> drawableMap = new HashMap<>();

    public static Drawable getDrawable2(int key)
    {
        if (drawableMap == null)
        {
            drawableMap = new HashMap<String,Drawable>();
        }
        Set<Map.Entry<String,Drawable>> items = drawableMap.entrySet();
        // A hit is found by scanning every entry and comparing keys, which gives the same answer a
        // map get would. A miss loads the drawable with a null theme and stores it, so every later
        // caller of that id shares one object.
        for (Map.Entry<String,Drawable> entry : items)
        {
            if (entry.getKey().equals(String.valueOf(key)))
            {
                return entry.getValue();
            }
        }
        Drawable drawable = exApplication.appContext.getResources().getDrawable(key,null);
        drawableMap.put(String.valueOf(key),drawable);
        return drawable;
    }
}
