/*
 * Runs a multi-page sign-up form in a view flipper and submits it as one request. onCreateView
 * builds the view once and wires the links to login and password reset. It also binds the state
 * and county spinners, checks username availability when the field loses focus, and drives the
 * pages with previous and next buttons. The next button validates only the credentials page,
 * storing the username and password in fields, then advances through the middle pages without
 * checks and calls submitSignup from page 8. submitSignup gathers spinner choices and censored
 * free-text fields into one parameter map and posts it to "apiout/ab". On success it saves the
 * credentials with auto-login and replaces the router root with TabsController.
 */
package com.peldatro.americanbbw.controllers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.objects.oGeo;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.GeoOptions;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.util.TextFilter;
import com.peldatro.americanbbw.widgets.SnackbarHelper;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exEditComp;
import com.peldatro.americanbbw.widgets.exHeader;
import com.peldatro.americanbbw.widgets.exSpinner;
import com.peldatro.americanbbw.widgets.exViewFlipper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SignupController extends Controller {
    private ViewGroup rootView;
    private exButtonComp nextButton;
    private exViewFlipper pager;
    private exEditComp usernameField;
    private exEditComp passwordField;
    private exEditComp confirmPasswordField;
    /**
     * RETAIN_DETACH keeps the inflated view when the controller is detached, and onCreateView
     * reuses it, so answers entered on earlier pages survive a trip to login or reset and back.
     */
    public SignupController() {
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflation and all wiring happen only on the first call; later calls return the retained
        // view unchanged.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.controller_signup, container, false);
            ((exHeader) rootView.findViewById(R.id.header)).setTitle("Create Account");
            rootView.findViewById(R.id.tip_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getRouter().pushController(RouterTransaction.with(new LoginController())
                            .pushChangeHandler(new HorizontalChangeHandler()).popChangeHandler(new HorizontalChangeHandler()));
                }
            });

            rootView.findViewById(R.id.tip_forget).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getRouter().pushController(RouterTransaction.with(new ResetPasswordController())
                            .pushChangeHandler(new HorizontalChangeHandler()).popChangeHandler(new HorizontalChangeHandler()));
                }
            });

            pager = rootView.findViewById(R.id.viewPager);
            usernameField = rootView.findViewById(R.id.edit_username);
            passwordField = rootView.findViewById(R.id.edit_password);
            confirmPasswordField = rootView.findViewById(R.id.edit_password2);

            // Both spinners are bound with empty initial values.
            GeoOptions.bindStateCountySpinners((exSpinner) rootView.findViewById(R.id.Spinner_state)
                    , (exSpinner) rootView.findViewById(R.id.Spinner_city)
                    , "", "", R.layout.spinner_textview_border);

            usernameField.setOnCustomEditFocusedChange(new com.peldatro.americanbbw.widgets.FocusChangeListener() {
                @Override
                public void onFocusChanged(boolean hasFocus) {
                    // The check runs when the field loses focus. Local rules are applied first, so
                    // invalid or reserved names never reach the server.
                    if (!hasFocus) {
                        usernameField.setError("");
                        String username = usernameField.getText().toLowerCase();
                        if (!TextFilter.isValidUsername(username))
                            usernameField.setError(rootView.getContext().getString(R.string.hint_username));
                        else if (!TextFilter.containsNoReservedWord(username))
                            usernameField.setError(rootView.getContext().getString(R.string.tip_offensive_username));
                        else {
                            Map<String, String> param = new HashMap<>();
                            param.put("name", username);
                            // Server lookup: "Signup_User_Exist" marks the name as taken, and any
                            // other response clears the error. Network errors are ignored and
                            // leave the field as it is.
                            RequestHelper.addRequest(new ApiRequest("apiout/ac", param, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    switch (response) {
                                        case "Signup_User_Exist":
                                            usernameField.setError(rootView.getContext().getString(R.string.Signup_Username_In_Use));
                                            break;
                                        default: {
                                            usernameField.setError("");
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {

                                }
                            }));
                        }
                    }
                }
            });

            ((exButtonComp) rootView.findViewById(R.id.btn_previous)).setClickListener(new com.peldatro.americanbbw.widgets.ButtonClickListener() {
                @Override
                public void onClicked(exButtonComp button) {
                    // Going back always restores the arrow icon, since the done icon set by the
                    // next button marks the final page.
                    nextButton.setRightDrawable(R.drawable.ic_next_white_24dp);
                    CommonUtils.toggleKeyboard(button, true);
                    // On the first page there is nothing to go back to, so only the icon and the
                    // keyboard change.
                    if (pager.getDisplayedChild() > 0)
                        pager.showPrevious();
                }
            });

            nextButton = rootView.findViewById(R.id.btn_next);
            nextButton.setClickListener(new com.peldatro.americanbbw.widgets.ButtonClickListener() {
                @Override
                public void onClicked(exButtonComp button) {
                    CommonUtils.toggleKeyboard(button, true);
                    // Switches to the done icon when this step lands on the last page. For
                    // example, with nine pages, pressing next on page 7 gives 7 >= 9 - 2, so the
                    // icon changes before page 8 is shown.
                    if (pager.getDisplayedChild() >= pager.getChildCount() - 2)
                        nextButton.setRightDrawable(R.drawable.ic_done_white);

                    // Each case either breaks, which advances one page, or returns, which stays on
                    // the current page.
                    switch (pager.getDisplayedChild()) {
                        case 0:
                            //sign up credentials
                            usernameField.setError("");
                            passwordField.setError("");
                            confirmPasswordField.setError("");
                            // These values are set only when page 0 is validated, and submitSignup
                            // later sends and stores them as they were at that point.
                            username = usernameField.getText().toLowerCase();
                            if (!TextFilter.isValidUsername(username)) {
                                usernameField.setError(rootView.getContext().getString(R.string.hint_username));
                                return;
                            } else if (!TextFilter.containsNoProfanity(username)) {
                                usernameField.setError(rootView.getContext().getString(R.string.tip_offensive_username));
                                return;
                            } else {
                                usernameField.setError("");
                                password = passwordField.getText();
                                if (TextFilter.isValidPassword(password)) {
                                    passwordField.setError("");
                                    // The confirmation must match exactly; neither password field
                                    // is trimmed or lower-cased.
                                    if (!Objects.equals(password, confirmPasswordField.getText())) {
                                        confirmPasswordField.setError(rootView.getContext().getString(R.string.hint_password_match));
                                        return;
                                    } else {
                                        confirmPasswordField.setError("");
                                    }
                                } else {
                                    passwordField.setError(rootView.getContext().getString(R.string.hint_password));
                                    return;
                                }
                            }

                            break;
                        // Pages 1 to 7 have no checks and always advance.
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            break;
                        // Page 8 submits and returns, so showNext is never reached from the last
                        // page.
                        case 8:
                            // last page, submit the form
                            CommonUtils.toggleKeyboard(button, true);
                            submitSignup();
                            return;
                        // Any other index does nothing.
                        default:
                            return;
                    }
                    pager.showNext();
                }
            });
        }
        return rootView;
    }

    /**
     * Reads the selected item's text from a plain Spinner by id; the option spinners' labels are
     * then mapped through findIndexInArray.
     */
    private String getSpinnerSelection(int resId) {
        Spinner spinner = rootView.findViewById(resId);
        return spinner.getSelectedItem().toString();
    }

    private void submitSignup() {
        // Prevents a second submission while the previous request is still loading; loading ends
        // through showError, or through the root change on success.
        if (nextButton.isLoading())
            return;

        nextButton.startLoading();

        // age
        String age = ((exSpinner) rootView.findViewById(R.id.Spinner_age)).getSelectedItem().toString();
        // status, gender, sexuality, smoke, drink, drug, eth, religion, income
        String status = GeoOptions.findIndexInArray(R.array.option_status, getSpinnerSelection(R.id.Spinner_status));
        String gender = GeoOptions.findIndexInArray(R.array.option_gender, getSpinnerSelection(R.id.Spinner_gender));
        String sexuality = GeoOptions.findIndexInArray(R.array.option_sexuality, getSpinnerSelection(R.id.Spinner_sexuality));
        String smoke = GeoOptions.findIndexInArray(R.array.option_smoke, getSpinnerSelection(R.id.Spinner_smoke));
        String drink = GeoOptions.findIndexInArray(R.array.option_drink, getSpinnerSelection(R.id.Spinner_drink));
        String drug = GeoOptions.findIndexInArray(R.array.option_drug, getSpinnerSelection(R.id.Spinner_drug));
        String eth = GeoOptions.findIndexInArray(R.array.option_ethcs, getSpinnerSelection(R.id.Spinner_eth));
        String religion = GeoOptions.findIndexInArray(R.array.option_religions, getSpinnerSelection(R.id.Spinner_religion));
        String income = GeoOptions.findIndexInArray(R.array.option_income, getSpinnerSelection(R.id.Spinner_income));
        // state, county
        Spinner stateSpinner = rootView.findViewById(R.id.Spinner_state);
        Spinner countySpinner = rootView.findViewById(R.id.Spinner_city);
        // State and county are converted from their labels into the oGeo values sent as "stt" and
        // "city".
        oGeo geo = GeoOptions.toGeoIndices(stateSpinner.getSelectedItem().toString(), countySpinner.getSelectedItem().toString());

        //edits
        String app = getEditText(R.id.edit_appearance);
        String psn = getEditText(R.id.edit_personality);
        String edu = getEditText(R.id.edit_education);
        String work = getEditText(R.id.edit_work);
        String interest = getEditText(R.id.edit_interest);
        String look4 = getEditText(R.id.edit_look4);
        String other = getEditText(R.id.edit_other);

        // Keys are the short names the endpoint takes. Age is sent as its label, the other option
        // spinners as the findIndexInArray result, and free text as returned by getEditText.
        Map<String, String> param = new HashMap<>();
        param.put("name", username);
        param.put("psd", password);
        param.put("age", age);
        param.put("gender", gender);
        param.put("sex", sexuality);
        param.put("smk", smoke);
        param.put("drk", drink);
        param.put("drg", drug);
        param.put("eth", eth);
        param.put("rlg", religion);
        param.put("icm", income);
        param.put("sts", status);
        param.put("stt", geo.State);
        param.put("city", geo.County);
        param.put("app", app);
        param.put("psn", psn);
        param.put("edu", edu);
        param.put("work", work);
        param.put("intr", interest);
        param.put("look", look4);
        param.put("other", other);
        param.put("vsn", "1");

        RequestHelper.addRequest(new ApiRequest("apiout/ab", param, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Name taken: the form returns to page 0, marks the username, and restores
                        // the arrow icon, because the flow restarts from the first page.
                        if (Objects.equals(response, "Signup_User_Exist")) {
                            nextButton.showError();
                            pager.setDisplayedChild(0);
                            usernameField.setError(usernameField.getContext().getString(R.string.Signup_Username_In_Use));
                            nextButton.setRightDrawable(R.drawable.ic_next_white_24dp);
                        } else if (Objects.equals(response, "true")) {
                            // Success saves the same credentials that were sent and turns
                            // auto-login on.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("pref_password", password);
                            editor.putString("pref_username", username);
                            editor.putBoolean("pref_auto_login", true);
                            editor.commit();

                            // setRoot replaces the whole back stack, so the back button cannot
                            // return to the sign-up screens.
                            getRouter().setRoot(RouterTransaction.with(new TabsController(username))
                                    .pushChangeHandler(new FadeChangeHandler())
                                    .popChangeHandler(new FadeChangeHandler()));

                        } else {
                            // Any other reply is shown as a generic error, leaving the user on the
                            // last page, where the form can be submitted again.
                            nextButton.showError();
                            SnackbarHelper.showAlert(rootView, rootView.getContext().getString(R.string.error_unknown));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network failures also end loading, so the form can be submitted again.
                        nextButton.showError();
                        RequestHelper.showConnectionError(rootView, volleyError, R.layout.snackbar_alert_black);
                    }
                })
        );

    }

    /**
     * Set from the credentials page in the next button handler, and read by submitSignup and its
     * success path.
     */
    private String username;
    private String password;

    /**
     * Returns the trimmed text. An empty result is returned as it is, and any other text first
     * passes through censorProfanity; for example, "  hi  " becomes "hi" before censoring.
     */
    private String getEditText(int resId) {
        String text = ((exEditComp) rootView.findViewById(resId)).getText().trim();
        return TextUtils.isEmpty(text) ? text : TextFilter.censorProfanity(text);
    }
}
