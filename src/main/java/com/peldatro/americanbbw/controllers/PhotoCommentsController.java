/*
 * Shows a photo's comments in a paged list and lets the user post a new one. onCreateView inflates
 * and titles the layout, and onChangeEnded binds the views and an adapter over the shared comments
 * list on entry, starting the first load when the count is positive. loadComments chooses a
 * first-page or next-page request by whether the list is empty, and uses the last comment's ID as
 * the cursor. onCommentsLoaded appends results and ends paging on a short page. postComment
 * validates and sends from inside a MainActivity ad-event callback, then prepends the returned
 * comment and notifies the listener and the gallery tab.
 */
package com.peldatro.americanbbw.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.peldatro.americanbbw.MainActivity;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.GalleryCommentAdapter;
import com.peldatro.americanbbw.objects.oGalleryComment;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.tabs.tabGallery;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.widgets.SnackbarHelper;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exHeader;
import com.peldatro.americanbbw.widgets.exListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoCommentsController extends Controller {

    private OnCommentAddedListener listener;
    private LinearLayout rootLayout;
    private exListView listView;
    private GalleryCommentAdapter commentAdapter;
    /**
     * Shared with the adapter by reference: loads append here, a posted comment is inserted at
     * index 0, and the last element's mID is the paging cursor.
     */
    private ArrayList<oGalleryComment> comments = new ArrayList<>();
    private exButtonComp sendButton;
    private EditText commentInput;
    private String photoId;
    /**
     * Kept as text and parsed with Integer.parseInt in onChangeEnded; it only decides whether any
     * loading starts.
     */
    private String commentCount;

    /**
     * Sets no fields, so photoId and commentCount stay null and onChangeEnded calls onBackPressed
     * for a controller built this way.
     */
    public PhotoCommentsController(Bundle args) {

    }

    public PhotoCommentsController(String photoId, String commentCount, OnCommentAddedListener listener) {
        this.listener = listener;
        this.photoId = photoId;
        this.commentCount = commentCount;

        // Keeps the view while detached, so a later entry sees the same view and the rootLayout
        // check in onChangeEnded skips setup.
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);
    }

    /**
     * An empty list means nothing is loaded yet, so it sends the first-page request; otherwise it
     * sends the next-page request with the last comment's ID.
     */
    private void loadComments() {

        // Both callbacks of either request hide this loader before doing anything else, so it
        // never stays shown after a reply or an error.
        listView.showFooterLoader();

        ApiRequest request;
        if (comments.size() == 0) {
            Map<String, String> params = new HashMap<>();
            params.put("fid", photoId);

            request = new ApiRequest(
                    "apiin/bq", params,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            listView.hideFooterLoader();
                            onCommentsLoaded(response);
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listView.hideFooterLoader();
                            RequestHelper.showVolleyError(rootLayout, error);
                        }

                    });
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("fid", photoId);
            // If the last loaded comment has mID 30, lid is "30"; this depends on the list order
            // that loads produce.
            params.put("lid",  String.valueOf( comments.get( comments.size() - 1 ).mID) );

            request = new ApiRequest(
                    "apiin/br", params,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            listView.hideFooterLoader();
                            onCommentsLoaded(response);
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listView.hideFooterLoader();
                            RequestHelper.showConnectionError(rootLayout, error, R.layout.snackbar_alert_black);
                        }

                    });
        }

        RequestHelper.addRequest(request);
    }

    /**
     * A missing or mistyped key throws JSONException, which drops only that comment. It does not
     * notify the adapter, so each caller calls notifyDataSetChanged itself.
     */
    private void addCommentFromJson(JSONObject jsonObject, boolean atFirst) {
        try {
            oGalleryComment commentObj = new oGalleryComment(
                    jsonObject.getInt("ID"),
                    jsonObject.getString("User"),
                    jsonObject.getString("CDate"),
                    jsonObject.getString("Desc")
            );

            if (atFirst)
                comments.add(0, commentObj);
            else
                comments.add(commentObj);

        } catch (JSONException ignored) {}
    }

    /**
     * The isLoading guard stops a second send while one is in flight; the click handler also
     * checks it.
     */
    private void postComment() {

        if (sendButton.isLoading())
            return;

        sendButton.startLoading();
        CommonUtils.toggleKeyboard(commentInput, true);

        ((MainActivity)getActivity()).attachAdListener(new MainActivity.AdEventListener() {
            @Override
            public void onAdEvent(String adEvent) {
                // Read inside the callback, so the text checked is whatever is in the field when
                // the ad event fires, not when the button was tapped.
                String comment = commentInput.getText().toString().trim();

                // The length is measured after trim, so "  ab  " counts as 2. A failure shows an
                // alert and resets the button with stopLoading.
                if (TextUtils.isEmpty(comment) || comment.length() < getResources().getInteger(R.integer.minimum_text_count)) {
                    SnackbarHelper.showAlert(rootLayout, "Please enter words.");
                    sendButton.stopLoading();
                    return;
                }

                // A repeated similar message ends the button in the error state through showError
                // instead of stopLoading.
                if (CommonUtils.isRecentMessage(comment)) {

                    SnackbarHelper.showAlert(rootLayout,
                            rootLayout.getContext().getString(R.string.error_repeated_similar_message));
                    sendButton.showError();
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("id", photoId);
                params.put("desc", comment);

                // Sends the photo id as "id" and the trimmed text as "desc"; the reply is expected
                // to be the saved comment as one JSON object.
                RequestHelper.addRequest(new ApiRequest(
                        "apiin/bp", params,
                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The input is cleared and success is shown before parsing, so if
                                // the reply is not valid JSON the field is empty but no comment is
                                // added.
                                sendButton.showSuccess();
                                commentInput.setText("");
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Inserted at index 0 and the list scrolled to position 0, so
                                    // the new comment is visible at the top.
                                    addCommentFromJson(jsonObject, true);
                                    commentAdapter.notifyDataSetChanged();
                                    listView.setSelection(0);

                                    if (listener != null)
                                        listener.onCommentAdded(photoId);

                                    // Tells the gallery tab's adapter about the new comment as
                                    // well as the optional listener.
                                    tabGallery.getInstance().getAdapter().addComment(photoId);
                                } catch (JSONException ignored) {
                                }
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                sendButton.showError();
                                RequestHelper.showConnectionError(rootLayout, error, R.layout.snackbar_alert_black);
                            }
                        }));
            }
        });

    }

    /**
     * Each item is added through addCommentFromJson, and the adapter is notified once after the
     * loop, only when the page was not empty.
     */
    public void onCommentsLoaded(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i ++) {
                    addCommentFromJson(jsonArray.getJSONObject(i), false);
                }

                commentAdapter.notifyDataSetChanged();
            }

            // A page shorter than 10 ends paging. For example, 7 items remove the pull listener
            // and show the end footer. Exactly 10 keeps the listener, so the next pull asks again,
            // and an empty reply then ends it.
            if (jsonArray.length() < 10) {
                listView.setBottomPullListener(null);
                listView.showFooterEnd();
            }

        } catch (JSONException ignored) { }
    }

    @Override
    protected void onChangeEnded(ControllerChangeHandler changeHandler, ControllerChangeType changeType) {

        // Without both values there is nothing to load, so the controller backs out.
        if (!TextUtils.isEmpty(photoId) && ! TextUtils.isEmpty(commentCount)) {

            // onChangeEnded runs on every change; this check makes the view setup happen once per
            // view, so a view re-created for this controller is set up again.
            if (changeType.isEnter && rootLayout != getView()) {
                rootLayout = (LinearLayout) getView();

                sendButton = (exButtonComp) rootLayout.findViewById(R.id.btn);
                sendButton.setClickListener(new com.peldatro.americanbbw.widgets.ButtonClickListener() {
                    @Override
                    public void onClicked(exButtonComp button) {
                        if (!button.isLoading())
                            postComment();
                    }
                });

                commentInput = (EditText) rootLayout.findViewById(R.id.edittext);
                listView = (exListView) rootLayout.findViewById(R.id.listView);

                listView.setScrollStopListener(new com.peldatro.americanbbw.widgets.exListView.OnScrollStopListener() {
                    @Override
                    public void onScrollStopped() {
                        ProfileIcons.loadUnknownProfiles(listView);
                    }
                });

                // The adapter wraps the same comments list, so any change to it appears after
                // notifyDataSetChanged.
                commentAdapter = new GalleryCommentAdapter(rootLayout.getContext(), comments);
                listView.setAdapter(commentAdapter);

                // A count that is not a number, or is 0 or less, shows the end footer and sends no
                // request.
                try {
                    if (Integer.parseInt(commentCount) > 0) {
                        listView.setBottomPullListener(new com.peldatro.americanbbw.widgets.exListView.OnBottomPullListener() {
                            @Override
                            public void onBottomPulled() {
                                loadComments();
                            }
                        });

                        loadComments();
                    } else {
                        listView.showFooterEnd();
                    }
                } catch (Exception ignored) {
                    listView.showFooterEnd();
                }
            }
        } else
            getActivity().onBackPressed();
    }

    /**
     * The header is taken as the layout's first child and titled here.
     */
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.controller_photo_comments, container, false);
        ((exHeader) root.getChildAt(0)).setTitle("Comments");

        return root;
    }

    /**
     * Called with the photo's id after a comment is posted and parsed.
     */
    public interface OnCommentAddedListener {
        void onCommentAdded(String photoId);
    }
}
