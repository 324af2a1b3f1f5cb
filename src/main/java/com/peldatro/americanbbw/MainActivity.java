/*
 * Hosts the app's screen container and shares one Conductor router statically, so screens and
 * static helpers can reach it without an activity reference. onCreate sets up ads, cookies,
 * Firebase and a local-broadcast receiver, then attaches the router. It sets the home screen only
 * when nothing was restored. The shown ad callbacks each hand one event to the current listener
 * and then clear it. Back presses pop the router first, then defer to the tabs, and finally send
 * the task to the background.
 */
package com.peldatro.americanbbw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.peldatro.americanbbw.controllers.HomeController;
import com.peldatro.americanbbw.controllers.TabsController;
import com.peldatro.americanbbw.util.CommonUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;

import java.net.CookieHandler;
import java.net.CookieManager;

public class MainActivity extends Activity {

    /**
     * Static, so screens reach it through getRouter(). onCreate attaches it to each new instance's
     * container.
     */
    private static Router router;
    public static FrameLayout rootContainer;
    /**
     * When false, onBackPressed ignores the back key entirely.
     */
    public static boolean backEnabled = true;

    private InterstitialAd interstitialAd;
    private AdEventListener adListener;
    private messageReceiver receiver;

    public static Router getRouter() {
        return router;
    }

    public static MainActivity getActivity(View view) {
        // Throws ClassCastException if the view's context is not a MainActivity, for example when
        // the context is wrapped.
        return ((MainActivity) view.getContext());
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            // An IllegalArgumentException, as thrown for a receiver that is not registered, is
            // swallowed.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // Ignore
            }
        }
    }

    private void registerReceiver() {
        // The null check keeps one receiver per instance, so a repeated call does not register it
        // twice.
        if (receiver == null) {
            receiver = new messageReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.peldatro.americanbbw.New_Notification_Message");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        }
    }

    public static void logoutUser(View view) {
        exApplication.userToken = "";
        getActivity(view).unregisterReceiver();

        // With no router there is no screen to reset to, so the process exits instead.
        if (router == null) {
            System.exit(0);
        } else {
            router.setRoot(RouterTransaction.with(new HomeController()));
        }
    }

    public interface AdEventListener {
        void onAdEvent(String eventName);
    }

    public void attachAdListener(AdEventListener adEvent) {
        adListener = adEvent;
        if (adEvent != null) {
            // When adsReady is set, no ad is loaded and the listener hears onAdClosed at once, as
            // if an ad had just been dismissed; the listener is not cleared in that case.
            if (exApplication.adsReady) {
                adEvent.onAdEvent("onAdClosed");
            } else {
                // interstitialAd exists only after onCreate, so this must not be called before it;
                // the loaded ad is shown from onAdLoaded.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (backEnabled) {
            // With two or more screens, the top one is popped. At the root, TabsController.goBack
            // gets a chance, and only if it returns false is the task moved back, which keeps the
            // activity alive rather than finishing it.
            if (router.getBackstackSize() > 1) {
                router.popCurrentController();
            } else if (!TabsController.goBack()) {
                moveTaskToBack(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        rootContainer = findViewById(R.id.root_container);

        // A baseUrl system property overrides the default backend address.
        exApplication.baseUrl = System.getProperty("baseUrl", "https://backend.example/");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getColor(R.color.action800));
        registerReceiver();

        // Tell the cookie util to use the default cookie manager
        CookieHandler.setDefault(new CookieManager());

        FirebaseApp.initializeApp(this);

        MobileAds.initialize(this, getString(R.string.admob_publisher_ID));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_inter_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
                if (adListener != null) {
                    adListener.onAdEvent("onAdLeftApplication");
                    // Clearing the listener after one event means a later ad callback cannot reach
                    // a listener that has already been answered.
                    adListener = null;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (adListener != null) {
                    adListener.onAdEvent("onAdFailedToLoad");
                    adListener = null;
                }
            }

            @Override
            public void onAdClosed() {
                if (adListener != null) {
                    adListener.onAdEvent("onAdClosed");
                    adListener = null;
                }
            }
        });

        // A recreated instance gets the router again, with the screens it kept or restored.
        router = Conductor.attachRouter(this, rootContainer, savedInstanceState);
        // Only a fresh start gets HomeController; a restored backstack keeps its screens.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(new HomeController()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        // The container is cleared only if it still belongs to this instance, so a container set
        // by another instance stays in place.
        if (rootContainer != null && rootContainer.getContext() == this) rootContainer = null;
    }

    public static class messageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the notification action is handled. Its string extra is shown as a toast when
            // non-empty, and any other action is ignored.
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                switch (intent.getAction()) {
                    case "com.peldatro.americanbbw.New_Notification_Message":
                        String message = intent.getStringExtra("com.peldatro.americanbbw.New_Notification_Message");
                        if (!TextUtils.isEmpty(message)) {
                            CommonUtils.showToast(message);
                        }
                        break;
                }
            }
        }
    }
}
