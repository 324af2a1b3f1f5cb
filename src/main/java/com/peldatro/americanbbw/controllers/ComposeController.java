/*
 * Shows a private conversation with one other user and lets the current user reply, optionally
 * attaching approved private photos. The arguments bundle carries the other user's name and an
 * inbox flag. onCreateView inflates the layout, and onAttach wires it once per view and fills the
 * messages list that the PrivateMessageAdapter displays. Pulling the list at the top or the bottom
 * requests more messages, keyed by the first or last message id, and appendMessages parses each
 * JSON reply into that same list. Sending waits for an ad event from MainActivity before it
 * validates and posts, and the photo picker reads a stored photo list before falling back to the
 * server.
 */
package com.peldatro.americanbbw.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.peldatro.americanbbw.MainActivity;
import com.peldatro.americanbbw.MainActivity.AdEventListener;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.PrivateMessageAdapter;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.objects.oMsg;
import com.peldatro.americanbbw.tabs.tabMsgInbox;
import com.peldatro.americanbbw.tabs.tabMsgSent;
import com.peldatro.americanbbw.templates.tMessagePvt;
import com.peldatro.americanbbw.templates.tThumbnail;
import com.peldatro.americanbbw.util.BundleBuilder;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.LoaderUtils;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.util.TextFilter;
import com.peldatro.americanbbw.widgets.AlertHelper;
import com.peldatro.americanbbw.widgets.AlertHelper.ConfirmListener;
import com.peldatro.americanbbw.widgets.SnackbarHelper;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.ButtonClickListener;
import com.peldatro.americanbbw.widgets.exHeader;
import com.peldatro.americanbbw.widgets.exListView;
import com.peldatro.americanbbw.widgets.exListView.OnBottomPullListener;
import com.peldatro.americanbbw.widgets.exListView.OnScrollStopListener;
import com.peldatro.americanbbw.widgets.exListView.OnTopPullListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComposeController extends Controller {
    /**
     * Mode tags passed to appendMessages; only loadOldMode changes its behaviour, by ending bottom
     * paging after a short page.
     */
    private final String loadNewMode = "load_new";
    private final String loadOldMode = "load_old";
    private final String composeNewMode = "compose_new";
    private String userName;
    /**
     * Message handed in by the three-argument constructor and shown first; it is not stored in the
     * arguments bundle, so a controller rebuilt from the bundle alone starts without it.
     */
    private oMsg pendingMessage;
    private PrivateMessageAdapter messageAdapter;
    /**
     * The adapter is built on this same list, so the list is changed in place and
     * notifyDataSetChanged then makes the change visible.
     */
    private ArrayList<oMsg> messages = new ArrayList();
    private boolean inboxMode;
    private HorizontalScrollView photoScroller;
    private LinearLayout photoContainer;
    private LinearLayout layout;
    private Animation fadeOutAnimation;
    private EditText messageInput;
    private exButtonComp sendButton;
    private exListView messageList;
    private boolean viewsInitialized = false;

    /**
     * Puts the name and inbox flag into the arguments bundle through the bundle constructor, but
     * keeps the latest message on this instance only.
     */
    public ComposeController(String name, oMsg latestMessage, boolean inbox) {
        this(new BundleBuilder(new Bundle()).putString("name", name).putBoolean("inbox", inbox).getBundle());
        this.pendingMessage = latestMessage;
    }

    /**
     * Reads the name and inbox flag when a bundle is given; a null bundle leaves userName null,
     * which onAttach treats as a reason to go back.
     */
    public ComposeController(Bundle args) {
        super(args);
        if (args != null) {
            this.userName = args.getString("name");
            this.inboxMode = args.getBoolean("inbox");
        }
        // With RETAIN_DETACH the view survives detach, so onAttach can run again on the same view.
        // viewsInitialized keeps the setup there from running twice on one view.
        this.setRetainViewMode(RetainViewMode.RETAIN_DETACH);
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        // A missing name, or one that fails the reserved-word check, closes the screen at once,
        // before any view is wired.
        if (TextUtils.isEmpty(this.userName) || !TextFilter.containsNoReservedWord(this.userName)) {
            this.getActivity().onBackPressed();
            return;
        }

        if (!this.viewsInitialized) {
            this.viewsInitialized = true;
            this.layout = (LinearLayout) this.getView();
            exHeader topBar = (exHeader) this.layout.getChildAt(0);
            topBar.setTitle("Messaging " + CommonUtils.capitalize(this.userName));
            ProfileIcons.setProfileIcon(topBar.getRightImg(), this.userName);
            topBar.getRightImg().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openProfile(ComposeController.this.userName);
                }
            });
            // The fade-out hides the picker only when it ends, so the scroller stays visible while
            // the animation plays.
            this.fadeOutAnimation = AnimationUtils.loadAnimation(this.layout.getContext(), R.anim.fade_out);
            this.fadeOutAnimation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ComposeController.this.photoScroller.setVisibility(View.GONE);
                }
            });
            this.sendButton = (exButtonComp) this.layout.findViewById(R.id.btn);
            this.sendButton.setClickListener(new ButtonClickListener() {
                @Override
                public void onClicked(exButtonComp button) {
                    ComposeController.this.sendMessage();
                }
            });
            this.photoScroller = (HorizontalScrollView) this.layout.findViewById(R.id.msg_scroller);
            this.layout.findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComposeController.this.togglePhotoPicker();
                }
            });
            this.messageList = (exListView) this.layout.findViewById(R.id.listView);
            // Top pulls load newer messages keyed by the first item's id, and bottom pulls load
            // older ones keyed by the last item's id.
            this.messageList.setTopPullListener(new OnTopPullListener() {
                @Override
                public void onTopPulled() {
                    ComposeController.this.loadNewerMessages();
                }
            });
            this.messageList.setBottomPullListener(new OnBottomPullListener() {
                @Override
                public void onBottomPulled() {
                    ComposeController.this.loadOlderMessages();
                }
            });
            this.messageList.setScrollStopListener(new OnScrollStopListener() {
                @Override
                public void onScrollStopped() {
                    ProfileIcons.loadUnknownProfiles(ComposeController.this.messageList);
                }
            });
            this.messageList.setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (view instanceof tMessagePvt) {
                        final tMessagePvt message = (tMessagePvt) view;
                        AlertHelper.show2(ComposeController.this.layout.getContext(), R.drawable.ic_warning_red, "Message Deletion", "Are you sure that you want to delete this message?", true);
                        AlertHelper.setCancelText("No");
                        AlertHelper.setConfirmButton("Yes", new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Removes every message with the long-pressed id. After a removal,
                                // i is stepped back so that the element which moved into slot i is
                                // checked next; e.g. with ids [4, 7, 7] and id 7, index 1 is
                                // removed, i returns to 1, and the second 7 is removed as well.
                                for (int i = 0; i < ComposeController.this.messages.size(); i++) {
                                    if (ComposeController.this.messages.get(i).mId == message.getMsgID()) {
                                        ComposeController.this.messages.remove(ComposeController.this.messages.get(i--));
                                    }
                                }
                                ComposeController.this.messageAdapter.notifyDataSetChanged();
                                // The deleted message is also removed from the inbox and sent tabs
                                // when those tabs currently exist.
                                if (tabMsgInbox.getInstance() != null) {
                                    tabMsgInbox.getInstance().removeMessage(message.getMsgID());
                                }
                                if (tabMsgSent.getInstance() != null) {
                                    tabMsgSent.getInstance().removeMessage(message.getMsgID());
                                }
                                Map<String, String> params = new HashMap();
                                params.put("id", "" + message.getMsgID());
                                // The server delete is sent after the local removal, and this code
                                // neither waits for nor reads its reply.
                                RequestHelper.postRequest(params, "apiin/cu");
                            }
                        });
                    }
                    // Returning true consumes the long press on every row, including rows that are
                    // not tMessagePvt and show no dialog.
                    return true;
                }
            });
            // A fresh list is created for each new view and handed to the adapter below, so
            // messages shown in an earlier view are dropped.
            this.messages = new ArrayList();
            this.messageAdapter = new PrivateMessageAdapter(this.layout.getContext(), this.messages);
            this.messageList.setAdapter(this.messageAdapter);
            if (this.pendingMessage != null) {
                // Outside inbox mode, the pending message is shown as written by the current user, on
                // a copy so that the Sent row it came from keeps its receiver.
                if (!this.inboxMode) {
                    this.pendingMessage = new oMsg(exApplication.userToken, this.pendingMessage.mContent, this.pendingMessage.mPhotos, this.pendingMessage.mCreate, this.pendingMessage.mId, this.pendingMessage.mViewed);
                }
                this.messages.add(this.pendingMessage);
                this.messageAdapter.notifyDataSetChanged();
            }
            this.messageInput = (EditText) this.layout.findViewById(R.id.msg_edittext);
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        this.layout = (LinearLayout) inflater.inflate(R.layout.controller_compose, container, false);
        // A new view, e.g. after the old one was destroyed while this controller was kept, is set
        // up again on attach, with a picker row of its own.
        this.viewsInitialized = false;
        this.photoContainer = null;
        return this.layout;
    }

    /**
     * Pages further into the conversation. With an empty list it asks apiin/cl by name only;
     * otherwise it asks apiin/cm with the id of the last item. Both replies first hide the footer
     * loader and then go through appendMessages in loadOldMode.
     */
    private void loadOlderMessages() {
        if (this.messages.size() == 0) {
            Map<String, String> params = new HashMap();
            params.put("name", this.userName);
            RequestHelper.addRequest(new ApiRequest("apiin/cl", params, new Listener<String>() {
                @Override
                public void onResponse(String response) {
                    ComposeController.this.messageList.hideFooterLoader();
                    ComposeController.this.appendMessages(ComposeController.this.loadOldMode, response);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ComposeController.this.messageList.hideFooterLoader();
                    RequestHelper.showVolleyError(ComposeController.this.layout, error);
                }
            }));
            return;
        }
        // The last item is the paging cursor; e.g. messages with ids [90, 85, 80] send id 80.
        oMsg lastMessage = this.messages.get(this.messages.size() - 1);
        Map<String, String> params = new HashMap();
        params.put("id", String.valueOf(lastMessage.mId));
        params.put("name", this.userName);
        RequestHelper.addRequest(new ApiRequest("apiin/cm", params, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                ComposeController.this.messageList.hideFooterLoader();
                ComposeController.this.appendMessages(ComposeController.this.loadOldMode, response);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ComposeController.this.messageList.hideFooterLoader();
                RequestHelper.showVolleyError(ComposeController.this.layout, error);
            }
        }));
    }

    /**
     * Hides the loading children of the given container, then adds a thumbnail to photoContainer
     * for each photo whose chk flag is true; a photo without chk is skipped.
     */
    private void populatePrivatePhotos(ViewGroup container, String response) {
        LoaderUtils.setChildrenVisibility(container, false);
        try {
            JSONArray photoArray = new JSONArray(response);
            if (photoArray.length() > 0) {
                for (int i = 0; i < photoArray.length(); i++) {
                    JSONObject photo = photoArray.getJSONObject(i);
                    if (photo.has("chk") && photo.getBoolean("chk")) {
                        String photoName = photo.getString("fNa");
                        tThumbnail thumbnail = (tThumbnail) LayoutInflater.from(this.layout.getContext()).inflate(R.layout.template_thumbnail, this.photoContainer, false);
                        // Each new thumbnail is inserted at index 0, ahead of earlier ones, so the
                        // row shows the photos in reverse of their JSON order.
                        this.photoContainer.addView(thumbnail, 0);
                        thumbnail.loadImage("images/private/", photoName);
                        thumbnail.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tThumbnail current = (tThumbnail) v;
                                // A tap flips the thumbnail's selection through setBackground;
                                // sendMessage later reads only the selected names.
                                current.setBackground(!current.isSelected());
                            }
                        });
                    }
                }
                // The picker stays open only when the container has at least one child; otherwise
                // a toast explains why and the scroller is hidden below.
                if (this.photoContainer.getChildCount() != 0) {
                    return;
                }
                CommonUtils.showToast("None of your private photos has been approved yet.");
            } else {
                CommonUtils.showToast("You don't have any private photo yet.");
            }
            // Reached for an empty array or for a container with no children; a JSON error skips
            // this line and leaves the scroller as it is.
            this.photoScroller.setVisibility(View.GONE);
        } catch (JSONException e) {
        }
    }

    /**
     * Parses a JSON array of messages, each needing Sen, Content, Photo, Create, ID and Viewed,
     * and appends them to the end of the list in every mode. A missing key or bad JSON stops
     * parsing, and messages added before the error stay in the list.
     */
    private void appendMessages(String mode, String response) {
        try {
            JSONArray msgArray = new JSONArray(response);
            for (int i = 0; i < msgArray.length(); i++) {
                JSONObject message = msgArray.getJSONObject(i);
                String username = message.getString("Sen");
                oMsg newMessage;
                if (Objects.equals(username, exApplication.userToken)) {
                    newMessage = new oMsg(username, message.getString("Content"), message.getString("Photo"), message.getString("Create"), message.getInt("ID"), message.getBoolean("Viewed"));
                } else {
                    newMessage = new oMsg(username, message.getString("Content"), message.getString("Photo"), message.getString("Create"), message.getInt("ID"), message.getBoolean("Viewed"));
                }
                this.messages.add(newMessage);
            }
            // The adapter is refreshed only when the reply held at least one message.
            if (msgArray.length() > 0) {
                this.messageAdapter.notifyDataSetChanged();
            }
            // A page of fewer than 20 older messages is taken as the end of the conversation, so
            // bottom pulls stop loading; e.g. a reply of 12 removes the listener, while a reply of
            // 20 keeps it.
            if (Objects.equals(mode, this.loadOldMode) && msgArray.length() < 20) {
                this.messageList.setBottomPullListener(null);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Mirrors loadOlderMessages for the top pull. With an empty list it asks apiin/cl by name;
     * otherwise it asks apiin/cn with the first item's id. Each reply hides the header loader
     * before appendMessages runs in loadNewMode.
     */
    private void loadNewerMessages() {
        if (this.messages.size() == 0) {
            Map<String, String> params = new HashMap();
            params.put("name", this.userName);
            RequestHelper.addRequest(new ApiRequest("apiin/cl", params, new Listener<String>() {
                @Override
                public void onResponse(String response) {
                    ComposeController.this.messageList.hideHeaderLoader();
                    ComposeController.this.appendMessages(ComposeController.this.loadNewMode, response);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ComposeController.this.messageList.hideHeaderLoader();
                    RequestHelper.showVolleyError(ComposeController.this.layout, error);
                }
            }));
            return;
        }
        oMsg firstMessage = this.messages.get(0);
        Map<String, String> params = new HashMap();
        params.put("id", String.valueOf(firstMessage.mId));
        params.put("name", this.userName);
        RequestHelper.addRequest(new ApiRequest("apiin/cn", params, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                ComposeController.this.messageList.hideHeaderLoader();
                ComposeController.this.appendMessages(ComposeController.this.loadNewMode, response);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ComposeController.this.messageList.hideHeaderLoader();
                RequestHelper.showVolleyError(ComposeController.this.layout, error);
            }
        }));
    }

    /**
     * The loading check blocks repeat clicks. Validation and the post run only inside the callback
     * that MainActivity fires on an ad event, so nothing is sent until that event arrives, and the
     * event's value is not read.
     */
    private void sendMessage() {
        if (!this.sendButton.isLoading()) {
            this.sendButton.startLoading();
            CommonUtils.toggleKeyboard(this.layout, true);
            MainActivity mainActivity = (MainActivity) this.getActivity();
            mainActivity.attachAdListener(new AdEventListener() {
                @Override
                public void onAdEvent(String event) {
                    String msg = ComposeController.this.messageInput.getText().toString().trim();
                    // Length is counted after trimming, and five characters or fewer are rejected;
                    // e.g. "hello" fails and "hello!" passes.
                    if (msg.length() <= 5) {
                        SnackbarHelper.showAlert(ComposeController.this.layout, "Please enter more words for your message.");
                        ComposeController.this.sendButton.showError();
                        return;
                    } else if (CommonUtils.isRecentMessage(msg)) {
                        SnackbarHelper.showAlert(ComposeController.this.layout, ComposeController.this.getResources().getString(R.string.error_repeated_similar_message));
                        ComposeController.this.sendButton.showError();
                        return;
                    } else {
                        String photoNames = "";
                        // Photo names are gathered only when the picker row exists, is visible and
                        // has children. Each selected thumbnail adds its name followed by a dash;
                        // e.g. p1 and p2 give "p1-p2-".
                        if (!(ComposeController.this.photoContainer == null || ComposeController.this.photoContainer.getVisibility() != View.VISIBLE || ComposeController.this.photoContainer.getChildCount() <= 0)) {
                            for (int i = 0; i < ComposeController.this.photoContainer.getChildCount(); i++) {
                                String imgName = ((tThumbnail) ComposeController.this.photoContainer.getChildAt(i)).getNameIfSelected();
                                if (!TextUtils.isEmpty(imgName)) {
                                    photoNames = photoNames + imgName + "-";
                                }
                            }
                        }
                        // The joined names must stay under 350 characters; a selection giving 350
                        // or more is refused with the alert below, while a message with no photos
                        // always passes.
                        if (TextUtils.isEmpty(photoNames) || photoNames.length() < 350) {
                            Map<String, String> params = new HashMap();
                            params.put("receiver", ComposeController.this.userName);
                            params.put("msg", msg);
                            params.put("photo", photoNames);
                            RequestHelper.addRequest(new ApiRequest("apiin/bk", params, new Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // On success the input is cleared, the thumbnails are
                                    // unselected and the picker fades out; then the reply is
                                    // parsed as new messages and the list scrolls to its top.
                                    ComposeController.this.sendButton.showSuccess();
                                    ComposeController.this.messageInput.setText("");
                                    if (ComposeController.this.photoContainer != null) {
                                        for (int i = 0; i < ComposeController.this.photoContainer.getChildCount(); i++) {
                                            View child = ComposeController.this.photoContainer.getChildAt(i);
                                            if (child instanceof tThumbnail) {
                                                ((tThumbnail) child).setBackground(false);
                                            }
                                        }
                                        ComposeController.this.photoScroller.startAnimation(ComposeController.this.fadeOutAnimation);
                                    }
                                    CommonUtils.toggleKeyboard(ComposeController.this.layout, true);
                                    // The reply to the send is read as a message array, so its
                                    // messages join the list through appendMessages like any paged
                                    // load.
                                    ComposeController.this.appendMessages(ComposeController.this.composeNewMode, response);
                                    ComposeController.this.messageList.setSelection(0);
                                }
                            }, new ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    ComposeController.this.sendButton.showError();
                                    CommonUtils.toggleKeyboard(ComposeController.this.layout, true);
                                    RequestHelper.showVolleyError(ComposeController.this.layout, error);
                                }
                            }));
                            return;
                        }
                        SnackbarHelper.showAlert(ComposeController.this.layout, "You have reached the max limit of photos allowed to attach in your message. Please select less photos");
                        ComposeController.this.sendButton.showError();
                        return;
                    }
                }
            });
        }
    }

    /**
     * Toggles the picker. The first opening for a view binds photoContainer, shows its loaders and
     * fills it; later toggles only show or hide the scroller.
     */
    private void togglePhotoPicker() {
        if (this.photoScroller.getVisibility() == View.GONE) {
            this.photoScroller.setVisibility(View.VISIBLE);
            if (this.photoContainer == null) {
                this.photoContainer = (LinearLayout) this.photoScroller.getChildAt(0);
                LoaderUtils.setChildrenVisibility(this.photoContainer, true);
                try {
                    // The stored list is read on the FileStore executor, but get() makes this call
                    // wait for that read to finish before it goes on.
                    String photoList = FileStore.getExecutor().submit(new Callable<String>() {
                        @Override
                        public String call() {
                            return FileStore.readOwnPrivate();
                        }
                    }).get();
                    // With no stored list, the server is asked through apiin/at; the reply is
                    // saved through FileStore in the background and is also used at once to fill
                    // the picker.
                    if (TextUtils.isEmpty(photoList)) {
                        RequestHelper.addRequest(new ApiRequest("apiin/at", null, new Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                FileStore.getExecutor().submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileStore.saveOwnPrivate(response);
                                    }
                                });
                                ComposeController.this.populatePrivatePhotos(ComposeController.this.photoContainer, response);
                            }
                        }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                RequestHelper.showVolleyError(ComposeController.this.layout, error);
                            }
                        }));
                    } else {
                        populatePrivatePhotos(this.photoContainer, photoList);
                    }
                } catch (ExecutionException | InterruptedException e) {
                    // If the read fails or is interrupted, the loaders are hidden and the picker
                    // stays open without photos.
                    LoaderUtils.setChildrenVisibility(this.photoContainer, false);
                }
            }
            return;
        }
        this.photoScroller.setVisibility(View.GONE);
    }
}
