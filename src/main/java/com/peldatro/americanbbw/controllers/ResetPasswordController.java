/*
 * Lets a user retrieve a password by submitting an email and a username, and limits repeated
 * failures. onCreateView inflates the form, wires the navigation links, and reads a stored failure
 * timestamp to decide whether the submit button gets a click listener at all. requestPasswordReset
 * validates both fields locally, posts them to "apiout/af", and maps the response text to an
 * alert. For a response that passes the password check, it instead shows that text in the result
 * box in place of the form. failureCount and the retryAllowed flag are shared between the two
 * paths, and the timestamp file carries the block across controller instances.
 */
package com.peldatro.americanbbw.controllers;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.util.TextFilter;
import com.peldatro.americanbbw.widgets.SnackbarHelper;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exEditComp;
import com.peldatro.americanbbw.widgets.exHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordController extends Controller {
    private ViewGroup rootView;
    private exButtonComp submitButton;
    private exEditComp emailField;
    private exEditComp usernameField;
    private ViewGroup formBox;
    private ViewGroup resultBox;
    /**
     * Starts true. It is set false after five counted failures in this instance, or when the
     * stored failure time is under 24 hours old, and nothing in this class sets it back to true.
     */
    private boolean retryAllowed = true;
    /**
     * Counts only the four named rejection responses; unknown responses and network errors leave
     * it unchanged.
     */
    private int failureCount;


    /**
     * Runs on each submit click. It checks the in-memory block first, so no request is sent while
     * blocked, then validates the fields, then sends.
     */
    private void requestPasswordReset() {
        if (!retryAllowed) {
            SnackbarHelper.showAlert(rootView, "Sorry, you have just tried a moment ago. Please try again in a minute.");
            return;
        }
        // Both values are trimmed and lower-cased before validation and sending, so " Bob " is
        // checked and sent as "bob".
        String email = emailField.getText().trim().toLowerCase();
        String username = usernameField.getText().trim().toLowerCase();

        // Email is checked before username, so only the first invalid field is marked, and the
        // method returns without starting the loading state.
        if (!TextFilter.isValidEmail(email)) {
            emailField.setError(getResources().getString(R.string.invalide_email));
            return;
        } else if (!TextFilter.isValidUsername(username)) {
            usernameField.setError(getResources().getString(R.string.hint_username));
            return;
        }
        // Loading starts only after validation passes; each response branch below ends it, either
        // through showError or by swapping the form out.
        submitButton.startLoading();
        Map<String, String> param = new HashMap<>();
        param.put("email", email);
        param.put("name", username);

        RequestHelper.addRequest(new ApiRequest("apiout/af", param, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                switch (response) {
                    case "Account_Not_Verified":
                        failureCount++;
                        SnackbarHelper.showAlert(rootView, "Probably your account was not verified with Google.");
                        submitButton.showError();
                        break;
                    case "User_Not_Existing":
                        failureCount++;
                        SnackbarHelper.showAlert(rootView, "The username does not exist.");
                        submitButton.showError();
                        break;
                    case "Email_Not_Match":
                        failureCount++;
                        SnackbarHelper.showAlert(rootView, "The email you gave does not match with the one from your Google.");
                        submitButton.showError();
                        break;
                    case "Username_Not_Match":
                        failureCount++;
                        SnackbarHelper.showAlert(rootView, "The username you gave does not match with the one you registered with us.");
                        submitButton.showError();
                        break;
                    // Any other text counts as the reset result when it passes isValidPassword:
                    // the form is hidden, the button listener is cleared, and the text is shown in
                    // text1 of the result box. Text that fails the check is reported as an unknown
                    // error and does not count as a failure.
                    default:
                        if (TextFilter.isValidPassword(response)) {
                            submitButton.setOnClickListener(null);
                            formBox.setVisibility(View.GONE);
                            ((TextView) resultBox.findViewById(R.id.text1)).setText(response);
                            resultBox.setVisibility(View.VISIBLE);

                        } else {
                            SnackbarHelper.showAlert(rootView, "An unknown error occured. Please try again later.");
                            submitButton.showError();
                        }
                        break;
                }
                // block further attempts after five failures
                if (failureCount >= 5) {
                    retryAllowed = false;
                    // onCreateView reads this timestamp back to keep the block for 24 hours in
                    // later instances, so this format pattern must match the one used to parse it
                    // there.
                    FileStore.writeFileAsync("retrieve_password_failure_date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures end the loading state but are not counted toward the block.
                submitButton.showError();
                RequestHelper.showVolleyError(rootView, volleyError);
            }
        }));
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = (ViewGroup) inflater.inflate(R.layout.controller_reset, container, false);
        rootView.findViewById(R.id.tip_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRouter().pushController(RouterTransaction.with(new SignupController())
                        .pushChangeHandler(new HorizontalChangeHandler()).popChangeHandler(new HorizontalChangeHandler()));
            }
        });
        rootView.findViewById(R.id.tip_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRouter().pushController(RouterTransaction.with(new LoginController())
                        .pushChangeHandler(new HorizontalChangeHandler()).popChangeHandler(new HorizontalChangeHandler()));
            }
        });
        ((exHeader) rootView.getChildAt(0)).setTitle("Retrieve Password");
        formBox = rootView.findViewById(R.id.box1);
        resultBox = rootView.findViewById(R.id.box2);
        submitButton = rootView.findViewById(R.id.btn1);

        // A missing or empty file leaves retryAllowed true. A value that fails to parse is
        // swallowed by the empty catch below, which also leaves it true.
        String failureDate = FileStore.readFile("retrieve_password_failure_date");
        if (!TextUtils.isEmpty(failureDate)) {
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(failureDate);
                // Elapsed milliseconds divided by 3600000 gives whole hours through long division.
                // For example, a failure 23 h 59 min ago gives 23 and keeps the block, while one
                // 24 h 1 min ago gives 24 and lifts it.
                if (Math.floor((new Date().getTime() - date.getTime()) / 3600000) < 24) {
                    retryAllowed = false;
                    // posted: a Snackbar needs the view to be attached to a parent
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.showAlert(rootView, "Sorry, you have tried too many times. Please try again later.");
                        }
                    });
                }
            } catch (ParseException ex) {
            }
        }
        // When blocked at creation the button gets no listener, so taps do nothing beyond the
        // alert posted above.
        if (retryAllowed) {
            submitButton = rootView.findViewById(R.id.btn1);
            submitButton.setClickListener(new com.peldatro.americanbbw.widgets.ButtonClickListener() {
                @Override
                public void onClicked(exButtonComp button) {
                    requestPasswordReset();
                }
            });
        }
        // The fields are looked up last; only requestPasswordReset reads them, and it cannot run
        // before this method returns.
        emailField = rootView.findViewById(R.id.edit_email);
        usernameField = rootView.findViewById(R.id.edit_username);
        return rootView;
    }

}
