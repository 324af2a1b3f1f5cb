/*
 * Shows the landing screen with sign-up and login links and, on its first attach, tries an
 * automatic login from saved preferences. The view is built once and kept across detaches, and a
 * non-null box marks that the one-time setup in onAttach has already run. A saved username and
 * password are posted to the login endpoint. A success reply replaces the whole back stack with
 * the tabs screen, while every other outcome calls LoaderUtils.setChildrenVisibility on the box
 * with false.
 */
package com.peldatro.americanbbw.controllers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.util.LoaderUtils;
import com.peldatro.americanbbw.util.RequestHelper;

import java.util.HashMap;
import java.util.Map;

public class HomeController extends Controller {
    private View rootView;
    private ViewGroup box;

    public HomeController() {
        // RETAIN_DETACH keeps the view after a detach, so onCreateView hands back the same
        // rootView and the setup below is not repeated.
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);
    }

    @Override
    public void onAttach(View view) {
        // box is null only on the first attach, so the listeners and the auto-login attempt run
        // once per controller.
        if (box == null) {
            box = rootView.findViewById(R.id.box);
            // The box is switched with true before the check starts, and each path that does not
            // reach the tabs switches it back with false.
            LoaderUtils.setChildrenVisibility(box, true);
            rootView.findViewById(R.id.btn_signup).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sign-up and login are pushed on top of this screen with a horizontal
                            // slide in both directions, so going back returns here.
                            getRouter().pushController(RouterTransaction.with(new SignupController())
                                    .pushChangeHandler(new HorizontalChangeHandler())
                                    .popChangeHandler(new HorizontalChangeHandler()));
                        }
                    }
            );
            rootView.findViewById(R.id.txt_login).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getRouter().pushController(RouterTransaction.with(new LoginController())
                                    .pushChangeHandler(new HorizontalChangeHandler())
                                    .popChangeHandler(new HorizontalChangeHandler()));
                        }
                    }
            );

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                    rootView.getContext());
            // Auto-login needs the flag and a non-empty stored username and password. The
            // empty-string defaults count as missing.
            if (preferences.getBoolean("pref_auto_login", false)) {
                final String username = preferences.getString("pref_username", "");
                final String password = preferences.getString("pref_password", "");
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    Map<String, String> params = new HashMap<>();
                    params.put("name", username);
                    params.put("psd", password);
                    RequestHelper.addRequest(new ApiRequest("apiout/aa", params,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Only the exact replies "true" and "Login_Success" count as
                                    // success; any other text, including a difference in letter
                                    // case, falls to default.
                                    switch (response) {
                                        case "true":
                                        case "Login_Success":
                                            // setRoot replaces the whole stack, so going back from
                                            // the tabs screen does not return here. The saved
                                            // username is passed on to the tabs.
                                            getRouter().setRoot(RouterTransaction.with(new TabsController(username))
                                                    .pushChangeHandler(new FadeChangeHandler())
                                                    .popChangeHandler(new FadeChangeHandler()));
                                            break;
                                        default:
                                            LoaderUtils.setChildrenVisibility(box, false);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    LoaderUtils.setChildrenVisibility(box, false);
                                }
                            }));
                } else {
                    LoaderUtils.setChildrenVisibility(box, false);
                }
            } else {
                LoaderUtils.setChildrenVisibility(box, false);
            }
        }
    }

    /**
     * Transition callbacks are overridden with empty bodies.
     */
    @Override
    public void onChangeStarted(ControllerChangeHandler handler, ControllerChangeType changeType) {}

    @Override
    public void onChangeEnded(ControllerChangeHandler handler, ControllerChangeType changeType) {}

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The view is inflated only once and reused afterwards, which keeps the setup done in
        // onAttach.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.controller_home, container, false);
        return rootView;
    }
}
