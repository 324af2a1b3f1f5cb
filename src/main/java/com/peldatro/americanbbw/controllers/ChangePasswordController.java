/*
 * Lets a signed-in user change their password: three fields are checked on the device, then the
 * old and new values are posted to the server, and the server's reply decides what the screen
 * shows. onCreateView must run first, because it binds the fields and the button that
 * submitPassword reads and wires the button's click to submitPassword. The button's loading state
 * acts as a lock, so a click while a request is pending does nothing. Every path out of
 * submitPassword stops the button or marks it with an error.
 */
package com.peldatro.americanbbw.controllers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.util.TextFilter;
import com.peldatro.americanbbw.widgets.SnackbarHelper;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.ButtonClickListener;
import com.peldatro.americanbbw.widgets.exEditComp;
import com.peldatro.americanbbw.widgets.exHeader;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ChangePasswordController extends Controller {
    private LinearLayout layout;
    private exEditComp confirmPasswordField;
    private exEditComp oldPasswordField;

    private exEditComp newPasswordField;
    private exButtonComp submitButton;
    private exHeader header;

    /**
     * Checks run in the order old password, new password, then confirmation, and stop at the first
     * failure, so only that field shows an error; e.g. a valid old password and an invalid new one
     * mark only the new field, whatever the confirmation holds.
     */
    private void submitPassword() {
        // A click while the button is already loading is ignored, which blocks a second request
        // before the first reply arrives.
        if (!submitButton.isLoading()) {
            submitButton.startLoading();

            String oldPass = this.oldPasswordField.getText();
            String newPass = this.newPasswordField.getText();
            String confirmPass = this.confirmPasswordField.getText();

            if (!TextFilter.isValidPassword(oldPass)) {
                this.submitButton.stopLoading();
                this.oldPasswordField.setError(this.getResources().getString(R.string.hint_password));
            } else if (TextFilter.isValidPassword(newPass)) {
                // The two values are compared exactly, with no trimming; Objects.equals also
                // accepts a null text without throwing.
                if (Objects.equals(newPass, confirmPass)) {
                    // The server receives the old password as psd1 and the new one as psd2; the
                    // confirmation is only checked on the device and is never sent.
                    Map<String, String> params = new HashMap<>();
                    params.put("psd1", oldPass);
                    params.put("psd2", newPass);
                    RequestHelper.addRequest(new ApiRequest("apiin/da", params, new Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Loading is stopped before the switch, so every reply frees the
                            // button, including one that matches no case.
                            ChangePasswordController.this.submitButton.stopLoading();
                            switch (response) {
                                case "true":
                                    // On success the layout's second child is hidden and its third
                                    // shown; child 0 is the header bound in onCreateView, so the
                                    // layout must keep these positions.
                                    ChangePasswordController.this.layout.getChildAt(1).setVisibility(View.GONE);
                                    ChangePasswordController.this.layout.getChildAt(2).setVisibility(View.VISIBLE);
                                    return;
                                case "Password_Unmatch":
                                    SnackbarHelper.showAlert(ChangePasswordController.this.layout, "Your old password does not match with the one of your account.");
                                    return;
                                case "false":
                                    SnackbarHelper.showAlert(ChangePasswordController.this.layout, "Failed to update your password. Please try again.");
                                default:
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or server error marks the button with an error state
                            // instead of only stopping its loading.
                            ChangePasswordController.this.submitButton.showError();
                            RequestHelper.showVolleyError(ChangePasswordController.this.layout, error);
                        }
                    }));
                } else {
                    this.submitButton.stopLoading();
                    this.confirmPasswordField.setError(this.getResources().getString(R.string.hint_password_match));
                }
            } else {
                this.submitButton.stopLoading();
                this.newPasswordField.setError(this.getResources().getString(R.string.hint_password));
            }
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        this.layout = (LinearLayout) inflater.inflate(R.layout.controller_change_password, container, false);
        // The header is found by position, not by id, so it must stay the layout's first child.
        this.header = (exHeader) this.layout.getChildAt(0);
        this.header.setTitle("Change Password");
        this.oldPasswordField = this.layout.findViewById(R.id.edit1);
        this.newPasswordField = this.layout.findViewById(R.id.edit2);
        this.confirmPasswordField = this.layout.findViewById(R.id.edit3);
        this.submitButton = this.layout.findViewById(R.id.btn);
        this.submitButton.setClickListener(new ButtonClickListener() {
            @Override
            public void onClicked(exButtonComp button) {
                ChangePasswordController.this.submitPassword();
            }
        });
        return this.layout;
    }
}
