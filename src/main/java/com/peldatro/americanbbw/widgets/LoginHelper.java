package com.peldatro.americanbbw.widgets;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.peldatro.americanbbw.exApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LoginHelper {

    /**
     * Opens a new session with the stored credentials, the same "apiout/aa" post HomeController
     * makes. It blocks, so it runs only off the main thread (ApiRequest calls it on Volley's
     * network thread). The session cookie of the answer is kept by the default CookieHandler
     * that MainActivity installs; the answer itself is not used. Without both stored values, or
     * on a network failure, nothing happens.
     */
    public static void autoLogin() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(exApplication.appContext);
        String username = preferences.getString("pref_username", "");
        String password = preferences.getString("pref_password", "");
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) return;

        HttpURLConnection connection = null;
        try {
            byte[] body = ("name=" + URLEncoder.encode(username, "UTF-8")
                    + "&psd=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(exApplication.baseUrl + "apiout/aa").openConnection();
            // Same timeout and body type as an ApiRequest attempt.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // Reading the status reads the headers, which stores the cookie.
            connection.getResponseCode();
        } catch (IOException e) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
