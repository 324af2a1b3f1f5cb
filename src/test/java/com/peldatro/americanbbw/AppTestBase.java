package com.peldatro.americanbbw;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.peldatro.americanbbw.controllers.TabsController;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stand-in backend once, MainActivity per test, and lets the main looper run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static backend.Server server;
    protected ActivityController<MainActivity> activity;

    @BeforeClass
    public static void startServer() {
        // A class in another Robolectric sandbox has its own server: point the app at this one.
        if (server == null) server = backend.Server.start(0);
        System.setProperty("baseUrl", "http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void resetStatics() throws Exception {
        if (activity != null) activity.pause().stop().destroy();
        setStatic(MainActivity.class, "router", null);
        setStatic(com.squareup.picasso.Picasso.class, "singleton", null);
        setStatic(com.peldatro.americanbbw.util.RequestHelper.class, "requestQueue", null);
        exApplication.userToken = "";
        exApplication.adsReady = false;
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activity.get();
    }

    /** Runs what is due on the main looper, advancing its clock a little. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the network threads and the main looper work until the condition holds. */
    protected static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Starts the app with a remembered login, as an earlier login with the box ticked leaves it. */
    protected MainActivity startRemembered(String name, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_auto_login", true).putString("pref_username", name)
                .putString("pref_password", password).commit();
        return start();
    }

    /** Starts the app logged in as the user (password "secret1") and waits for the tabs screen. */
    protected MainActivity loginAs(String name) {
        MainActivity main = startRemembered(name, "secret1");
        assertTrue(waitFor(() -> top() instanceof TabsController && top().getView() != null));
        return main;
    }

    protected static Controller top() {
        Router router = MainActivity.getRouter();
        return router.getBackstack().get(router.getBackstackSize() - 1).controller();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(int id) {
        return (T) top().getView().findViewById(id);
    }

    /** The first view of the type in the tree. */
    protected static <T> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = first(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    protected static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    protected static boolean shows(View root, String text) {
        if (root == null || !root.isShown()) return false;
        if (root instanceof TextView && String.valueOf(((TextView) root).getText()).contains(text)) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    protected static String lastCookie;

    /** Signs a user up on the backend (password "secret1") and returns its session cookie. */
    protected static String signup(String name) throws Exception {
        post(null, "apiout/ab", "name", name, "psd", "secret1", "age", "30", "gender", "1", "sex", "0",
                "smk", "0", "drk", "0", "drg", "0", "eth", "0", "rlg", "0", "icm", "0", "sts", "0", "stt", "0",
                "city", "0", "app", "", "psn", "", "edu", "", "work", "", "intr", "", "look", "", "other", "", "vsn", "1");
        return lastCookie;
    }

    /** A call to the stand-in backend outside the app's session (java.net.http keeps no cookie store). */
    protected static String post(String sessionCookie, String path, String... keyValues) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2)
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(System.getProperty("baseUrl") + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (sessionCookie != null) request.header("Cookie", sessionCookie);
        HttpResponse<String> response;
        try {
            response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        response.headers().firstValue("Set-Cookie").ifPresent(cookie -> lastCookie = cookie.split(";")[0]);
        return response.body();
    }
}
