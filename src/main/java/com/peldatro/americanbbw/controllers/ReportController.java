/*
 * Lets the user send either a contact message or a report about a named user, chosen by the type
 * argument "Type_Contact_Us" or "Type_Report". onCreateView sets the header title and hooks the
 * submit button and text field. submitMessage checks the text and sends an ApiRequest, whose
 * response is passed to showResult to show a success or failure note.
 */
package com.peldatro.americanbbw.controllers;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.util.BundleBuilder;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exEditComp;
import com.peldatro.americanbbw.widgets.exHeader;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ReportController extends Controller {
    private String type;
    private String name;

    private exHeader header;
    private exEditComp editText;
    private exButtonComp submitButton;
    private TextView notificationText;

    public ReportController(Bundle args) {
        super(args);
        this.type = args.getString("type");
        this.name = args.getString("name");
    }

    public ReportController(String type, String name) {
        this(new BundleBuilder(new Bundle())
                .putString("type", type)
                .putString("name", name)
                .getBundle()
        );
    }

    /**
     * Ignores taps while a request is in flight. The trimmed text must be at least 10 characters:
     * "  hi there " trims to 8 and shows the short-text tip. Contact messages go to apiin/bt with
     * the content; reports go to apiin/bs and also carry the reported name. Any other type resets
     * the button and sends nothing.
     */
    private void submitMessage() {
        if (submitButton.isLoading())
            return;

        String message = this.editText.getText().toString().trim();

        if (message.length() < 10) {
            editText.setError(this.getResources().getString(R.string.tip_short_words));
            return;
        }

        editText.setError("");

        submitButton.startLoading();

        ApiRequest request = null;

        if (Objects.equals(this.type, "Type_Contact_Us")) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("content", message);

            request = new ApiRequest("apiin/bt", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    submitButton.showSuccess();
                    showResult(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    submitButton.showError();
                    RequestHelper.showVolleyError(getView(), error);
                }
            });

        } else if (Objects.equals(this.type, "Type_Report")) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("reported", this.name);
            params.put("content", message);

            request = new ApiRequest("apiin/bs", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    submitButton.showSuccess();
                    showResult(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    submitButton.showError();
                    RequestHelper.showVolleyError(getView(), error);
                }
            });
        } else {
            submitButton.stopLoading();
        }

        if (request != null)
            RequestHelper.addRequest(request);
    }

    /**
     * Treats only the exact response body "true" as success, which disables the field so the same
     * text is not sent again. Any other body shows a red error and leaves the field editable for a
     * retry. The typed text is cleared either way.
     */
    public void showResult(String result) {
        this.editText.setText("");

        if (Objects.equals(result, "true")) {
            switch (this.type) {
                case "Type_Contact_Us":
                    this.notificationText.setTextColor(getResources().getColor(R.color.dark600, null));
                    this.notificationText.setText("Thanks for contacting us! Your message is saved. We will touch it as soon as possible.");
                    break;

                case "Type_Report":
                    this.notificationText.setTextColor(getResources().getColor(R.color.dark600, null));
                    this.notificationText.setText("Thanks for reporting! Your message is saved. We will touch it as soon as possible.");
                    break;
            }

            editText.setEnabled(false);
        } else {
            this.notificationText.setTextColor(Color.RED);
            this.notificationText.setText("An error occured! Your message was not saved. Will you try again?");
        }

        this.notificationText.setVisibility(View.VISIBLE);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.controller_report, container, false);

        header = (exHeader)rootView.getChildAt(0);
        // The ternary gives any type other than a report the title "Contact Us"; the switch below
        // sets the same titles for the two known types.
        header.setTitle(Objects.equals(type, "Type_Report") ? "Report " + CommonUtils.capitalize(name) : "Contact Us");

        switch (type) {
            case "Type_Report":
                header.setTitle("Report " + CommonUtils.capitalize(name));
                break;

            case "Type_Contact_Us":
                header.setTitle("Contact Us");
                break;
        }

        submitButton = (exButtonComp) rootView.findViewById(R.id.btn);
        submitButton.setClickListener(new com.peldatro.americanbbw.widgets.ButtonClickListener() {
            @Override
            public void onClicked(exButtonComp view) {
                submitMessage();
            }
        });

        notificationText = (TextView)rootView.findViewById(R.id.textNotification);

        editText = (exEditComp) rootView.findViewById(R.id.edittext);
        // Tapping the field hides the last result note before the user writes again.
        editText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                notificationText.setText("");
                notificationText.setVisibility(View.GONE);
            }
        });

        return rootView;
    }
}
