/*
 * Sets process-wide static state at startup: the application context, a default notification sound
 * preference, and a Picasso singleton backed by an OkHttp downloader.
 */
package com.peldatro.americanbbw;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.peldatro.americanbbw.util.GeoOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.OkHttp3Downloader;

public class exApplication extends Application {

    public static Context appContext;
    public static String userToken = "";
    public static String baseUrl = "";
    public static boolean adsReady = false;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        String sound = settings.getString("pref_notification_sound", "");
        // The default is written only when the stored value is missing or empty, so a user's
        // choice is kept; commit writes synchronously.
        if (TextUtils.isEmpty(sound)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("pref_notification_sound", GeoOptions.getSoundOptions().get(0));
            editor.commit();
        }

        // Integer.MAX_VALUE sets the disk cache size in getCacheDir to the int limit. The
        // singleton must be installed before anything asks Picasso for its default instance.
        Picasso.setSingletonInstance(new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(getCacheDir(), Integer.MAX_VALUE))
                .build()
        );
    }
}
