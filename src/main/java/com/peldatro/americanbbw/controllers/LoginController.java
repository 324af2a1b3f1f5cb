/*
 * Runs the login screen. It builds the view once and fills the fields from stored preferences. On
 * a button tap it checks the input, posts the name and password to the login endpoint, and turns
 * the reply text into an outcome. On success the router's root becomes the tabs screen for that
 * user. Known failures show a message under the form through showError, and network errors go to
 * the shared Volley error display.
 */
package com.peldatro.americanbbw.controllers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.util.TextFilter;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exEditComp;
import com.peldatro.americanbbw.widgets.exHeader;

import java.util.HashMap;
import java.util.Map;

public class LoginController extends Controller {
    /**
     * Inflated once in onCreateView and reused afterwards. attemptLogin and showError find their
     * views through it, so onCreateView must have run before either is called.
     */
    private ViewGroup rootView;
    private exEditComp usernameField;
    private exEditComp passwordField;
    private exButtonComp loginButton;

    public LoginController() {
        // With RETAIN_DETACH the view is kept while detached. Together with the null check in
        // onCreateView, typed text and button state survive a push to the signup or reset screen
        // and the return from it.
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);
    }

    /**
     * While loginButton reports a loading state a tap does nothing, so tapping again during a
     * request in flight sends no second request.
     */
    private void attemptLogin() {
        if(!loginButton.isLoading()) {
            // Clears any message left by a previous attempt before the new checks run.
            showError("");

            // The username is lowercased before it is checked, sent and stored, so "Alice" becomes
            // "alice". The password is used exactly as typed.
            final String username = usernameField.getText().toLowerCase();
            String password = passwordField.getText();

            boolean cancel = false;

            // Checking stops at the first bad field. The password is checked, and its error set or
            // cleared, only when the username passes. An old password error can therefore stay
            // visible while the username is invalid.
            if (!TextFilter.isValidUsername(username)) {
                cancel = true;
                usernameField.setError(rootView.getContext().getString(R.string.hint_username));
            } else {
                usernameField.setError("");

                if (!TextFilter.isValidPassword(password)) {
                    passwordField.setError(rootView.getContext().getString(R.string.hint_password));
                    cancel = true;
                } else {
                    passwordField.setError("");
                }
            }

            // Returns before startLoading, so a failed check leaves the button idle and sends
            // nothing.
            if (cancel) return;

            loginButton.startLoading();

            Map<String, String> params = new HashMap<>();
            params.put("name", username);
            params.put("psd", password);

            RequestHelper.addRequest(
                    new ApiRequest("apiout/aa", params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            // Matching is exact and case-sensitive. "TRUE", an empty reply or any
                            // unlisted text gives -1, which marks the button as failed and shows
                            // no message.
                            int resultCode;
                            switch (response) {
                                case "true":
                                    resultCode = 0;
                                    break;
                                case "Login_Success":
                                    resultCode = 1;
                                    break;
                                case "Parameter_Invalid_Or_Empty":
                                    resultCode = 2;
                                    break;
                                case "Login_On_Hold":
                                    resultCode = 3;
                                    break;
                                case "Login_User_Not_Exist":
                                    resultCode = 4;
                                    break;
                                case "Login_Invalid_Password_Username":
                                    resultCode = 5;
                                    break;
                                default:
                                    resultCode = -1;
                                    break;
                            }

                            switch (resultCode) {
                                case 0:
                                // Codes 0 and 1 both count as success, but only 1 stores anything.
                                // A reply of "true" opens the tabs and leaves the stored values as
                                // they were, while "Login_Success" saves them first.
                                case 1:
                                    loginButton.showSuccess();

                                    Router router = getRouter();

                                    // Saves under the same keys that onCreateView reads to fill
                                    // the fields. commit writes synchronously, so the values are
                                    // stored before the route changes.
                                    if (resultCode == 1) {
                                        CheckBox checkBox = rootView.findViewById(R.id.chk);
                                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString("pref_password", password);
                                        editor.putString("pref_username", username);
                                        editor.putBoolean("pref_auto_login", checkBox.isChecked());
                                        editor.commit();
                                    }

                                    // setRoot replaces the whole back stack, so going back from
                                    // the tabs does not return to this screen. The lowercased
                                    // username is handed to TabsController.
                                    router.setRoot(
                                            RouterTransaction.with(new TabsController(username))
                                                    .pushChangeHandler(new HorizontalChangeHandler())
                                                    .popChangeHandler(new HorizontalChangeHandler()));
                                    break;
                                case 2:
                                    loginButton.showError();
                                    showError("Invalid username/password.");
                                    break;
                                case 3:
                                    loginButton.showError();
                                    showError("Your account is on hold for security reasons.");
                                    break;
                                case 4:
                                    loginButton.showError();
                                    // The message shows the lowercased name, e.g. "The user alice
                                    // does not exist."
                                    showError("The user " + username + " does not exist.");
                                    break;
                                case 5:
                                    loginButton.showError();
                                    showError("The passowrd/username is incorrect. Do you forget them?");
                                    break;
                                default:
                                    loginButton.showError();
                                    break;
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP failures skip the reply mapping entirely and never
                            // clear or set the message line.
                            loginButton.showError();
                            RequestHelper.showVolleyError(rootView, error);
                        }
                    }));
        }
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, and either one hides the message view.
     * Any other text makes it visible and shows it.
     */
    private void showError(String error) {
        TextView errorText = rootView.findViewById(R.id.error_result);

        if(TextUtils.isEmpty(error)) {
            errorText.setVisibility(View.GONE);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(error);
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Builds the view and its listeners only on the first call. Later calls return the
        // retained view unchanged, so listeners are not added twice and typed text is kept.
        if(this.rootView == null) {
            this.rootView = (ViewGroup) inflater.inflate(R.layout.controller_login, container, false);

            // The signup and reset screens are pushed rather than set as root, so going back from
            // them returns here.
            this.rootView.findViewById(R.id.tip_signup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getRouter().pushController(
                            RouterTransaction.with(new SignupController())
                                    .pushChangeHandler(new HorizontalChangeHandler())
                                    .popChangeHandler(new HorizontalChangeHandler()));
                }
            });

            this.rootView.findViewById(R.id.tip_forget).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getRouter().pushController(
                            RouterTransaction.with(new ResetPasswordController())
                                    .pushChangeHandler(new HorizontalChangeHandler())
                                    .popChangeHandler(new HorizontalChangeHandler()));
                }
            });

            // Relies on the header being the first child of the inflated layout.
            exHeader header = (exHeader)this.rootView.getChildAt(0);
            header.setTitle("Login");

            usernameField = this.rootView.findViewById(R.id.edit_username);

            passwordField = this.rootView.findViewById(R.id.edit_password);

            loginButton = this.rootView.findViewById(R.id.btn);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
            String username = sharedPref.getString("pref_username", "");
            String password = sharedPref.getString("pref_password", "");

            // Fills the fields only when both stored values are non-empty. If only one is stored,
            // both fields stay blank.
            if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)){
                usernameField.setText(username);
                passwordField.setText(password);
            }

            loginButton.setClickListener(new com.peldatro.americanbbw.widgets.ButtonClickListener() {
                @Override
                public void onClicked(exButtonComp sender) {
                    CommonUtils.toggleKeyboard(sender, true);
                    attemptLogin();
                }
            });
        }

        return rootView;
    }
}
