/*
 * Pairs an ImageView with the path and name of a remote image meant for it, and builds that
 * image's full URL.
 */
package com.peldatro.americanbbw.objects;

import android.widget.ImageView;

import com.peldatro.americanbbw.exApplication;

public class oAsyncImage {

    public ImageView Image_View;
    public String Image_Path;
    public String Image_Name;


    public oAsyncImage(ImageView image_view, String image_path, String image_name) {
        Image_View = image_view;
        Image_Path = image_path;
        Image_Name = image_name;
    }

    public String getFullUrl() {
        // Joins the parts with no separators, so path "img/" and name "a1" give baseUrl +
        // "img/a1.webp".
        return exApplication.baseUrl + Image_Path + Image_Name + ".webp";
    }

}
