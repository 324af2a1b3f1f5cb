/*
 * Builds the settings screen: logout, password change, account deletion, feedback, a notification
 * toggle and a notification sound picker. Each action is wired in onCreateView. Navigation entries
 * push other controllers with horizontal transitions, while logout and deletion update the default
 * SharedPreferences before calling MainActivity.logoutUser. The notification switch starts
 * disabled while a task on FileStore's executor reads the stored flag. That task then posts back
 * to the view to set the switch state, and only after that calls setupNotificationSwitch to attach
 * the listener that writes the flag and posts the token. The sound choice is kept in the
 * "pref_notification_sound" preference.
 */
package com.peldatro.americanbbw.controllers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.MainActivity;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.SpinnerAdapter;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.GeoOptions;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.widgets.AlertHelper;
import com.peldatro.americanbbw.widgets.exHeader;
import com.peldatro.americanbbw.widgets.exSpinner;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SettingController extends Controller {
    private exHeader header;
    private LinearLayout rootLayout;
    private exSpinner soundSpinner;
    private Switch notificationSwitch;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.controller_setting, container, false);

        header = (exHeader) rootLayout.getChildAt(0);
        header.setTitle("Setting");

        rootLayout.findViewById(R.id.action_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rootLayout.getContext());
                SharedPreferences.Editor editor = prefs.edit();
                // Only the auto-login flag is cleared here; the stored username and password keys
                // are left as they are, unlike in the deletion path below.
                editor.putBoolean("pref_auto_login", false);
                editor.commit();

                MainActivity.logoutUser(rootLayout);
            }
        });
        rootLayout.findViewById(R.id.action_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRouter().pushController(RouterTransaction.with(new ChangePasswordController())
                        .pushChangeHandler(new HorizontalChangeHandler())
                        .popChangeHandler(new HorizontalChangeHandler()));
            }
        });

        rootLayout.findViewById(R.id.action_delete_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown first and its buttons are configured afterward through
                // static AlertHelper setters; deletion runs only from the confirm callback.
                AlertHelper.show2(rootLayout.getContext(), R.drawable.ic_warning_red
                        , "Account Deletion"
                        , "Are you sure that you want to delete your account permanently from our server?"
                        , false);

                AlertHelper.setCancelText("Cancel");
                AlertHelper.setConfirmButton("Proceed", new AlertHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The deletion request is posted with no parameters and no response
                        // handling, and logout follows immediately without waiting for it.
                        RequestHelper.postRequest(null, "apiin/db");

                        //invalidate stored login credentials
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rootLayout.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        // Both stored credentials are overwritten with empty strings rather than
                        // removed.
                        editor.putString("pref_password", "");
                        editor.putString("pref_username", "");
                        editor.commit();

                        MainActivity.logoutUser(SettingController.this.rootLayout);
                    }
                });
            }
        });

        rootLayout.findViewById(R.id.action_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRouter().pushController(RouterTransaction.with(new ReportController("Type_Contact_Us", "contact"))
                        .pushChangeHandler(new HorizontalChangeHandler())
                        .popChangeHandler(new HorizontalChangeHandler()));
            }
        });

        notificationSwitch = (Switch) rootLayout.findViewById(R.id.notification_switch);
        // Stays disabled until the stored flag is loaded, so the switch cannot be toggled before
        // its stored state is applied.
        notificationSwitch.setEnabled(false);
        FileStore.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // Only an exact "0" means off; any other content, including no content, shows the
                // switch as on. The read happens on the executor thread, and the switch is updated
                // through post so the view is changed on the main thread.
                if (!Objects.equals(FileStore.readFile("notification"), "0")) {
                    notificationSwitch.post(new Runnable() {
                        @Override
                        public void run() {
                            // The state is set before setupNotificationSwitch attaches the
                            // listener, so this programmatic change neither writes the file nor
                            // sends a request.
                            notificationSwitch.setChecked(true);
                            setupNotificationSwitch();
                        }
                    });
                } else {
                    notificationSwitch.post(new Runnable() {
                        @Override
                        public void run() {
                            // Same ordering as the checked branch: the state is applied first,
                            // then the listener is attached.
                            notificationSwitch.setChecked(false);
                            setupNotificationSwitch();
                        }
                    });
                }
            }
        });

        //help build notification sound
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rootLayout.getContext());
        // Falls back to "no sound" when nothing has been saved yet.
        final String sound = prefs.getString("pref_notification_sound", "no sound");
        // The spinner is the second child of the sound row layout.
        soundSpinner = (exSpinner) ((LinearLayout) rootLayout.findViewById(R.id.action_notification_sound)).getChildAt(1);
        final SpinnerAdapter adapter = new SpinnerAdapter(soundSpinner, GeoOptions.getSoundOptions(), "Sound Notification", R.layout.spinner_textview_unborder2);
        // Each selection stores the chosen label, marks it as selected in the adapter, and then
        // plays the notification sound.
        soundSpinner.setOnSelectionChangedListener(new com.peldatro.americanbbw.widgets.exSpinner.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(exSpinner eSpinner) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rootLayout.getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pref_notification_sound", eSpinner.getSelectedItem().toString());
                    editor.commit();
                    adapter.setSelected(eSpinner.getSelectedItem().toString());
                    CommonUtils.playNotificationSound();
            }
        });
        soundSpinner.setAdapter(adapter);

        // Restores the saved choice by its label once the adapter is in place.
        GeoOptions.selectSpinnerItem(soundSpinner, sound);


        return rootLayout;
    }

    /**
     * Called after the initial state is set. It enables the switch and attaches the listener that
     * keeps the file flag and the server in step with the user's changes.
     */
    private void setupNotificationSwitch() {
        notificationSwitch.setEnabled(true);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Input is switched off at the start of this handler and switched back on at the
                // end of the same call.
                notificationSwitch.setEnabled(false);
                if (isChecked) {
                    FileStore.writeFileAsync("notification", "1"); // only register device Id if user enabled notification
                    // Turning on sends the stored Firebase token to "apiin/cx" only if one is
                    // stored; otherwise only the local flag changes.
                    String fireToken = FileStore.readFile("firebase_id");
                    if (!TextUtils.isEmpty(fireToken)) {
                        Map<String, String> param = new HashMap<>();
                        param.put("token", fireToken);
                        RequestHelper.postRequest(param, "apiin/cx");

                    }
                } else {
                    FileStore.writeFileAsync("notification", "0"); // unregister Id on server
                    Map<String, String> param = new HashMap<>();
                    // Turning off posts an empty token to the same endpoint, whatever token is
                    // stored.
                    param.put("token", "");
                    RequestHelper.postRequest(param, "apiin/cx");
                }
                notificationSwitch.setEnabled(true);
            }
        });
    }

}
