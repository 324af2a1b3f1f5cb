/*
 * Lists inbox messages, with pull-to-load in both directions, tap to open and long press to
 * delete. On its first call, onUpdate wires all listeners and starts the first older-page load.
 * loadOlder and loadNewer send either a first-page request or one carrying the last or first
 * message's ID, and both route the response to handleResponse. handleResponse parses the rows and
 * either ends downward paging or starts the refresh throttle. The static instance is set by the
 * latest constructor and lets other code call removeMessage.
 */
package com.peldatro.americanbbw.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.MessageAdapter;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.objects.oMsg;
import com.peldatro.americanbbw.templates.tMessage;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.widgets.AlertHelper;
import com.peldatro.americanbbw.widgets.exListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inbox list paged in both directions. After every response, the first message's ID is saved in
 * FileStore as "last_msg_id".
 */
public class tabMsgInbox extends exListView implements UpdateListener {

    private ArrayList<oMsg> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private boolean loaded = false;
    private static tabMsgInbox instance;
    /**
     * Set when a "top" response has fewer than 20 items; while it is null, loadNewer never
     * throttles.
     */
    private Date lastFetchTime;

    public tabMsgInbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;
        adapter = new MessageAdapter(context, messages, true);
        setAdapter(adapter);
    }

    private void loadOlder() {
        ApiRequest request;
        int count = messages.size();
        // With no messages, the first page is requested with null params; otherwise the last
        // message's mId is sent as the cursor.
        if (count == 0) {
            request = new ApiRequest("apiin/cf", null, new Response.Listener<String>() {
                @Override
                public void onResponse(String jsonString) {
                    hideFooterLoader();
                    handleResponse(jsonString, "bottom");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Failures only hide the loader, so the bottom pull listener stays and the
                    // next pull retries.
                    hideFooterLoader();
                }
            });
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(messages.get(count - 1).mId));
            request = new ApiRequest("apiin/ci", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String jsonString) {
                    hideFooterLoader();
                    handleResponse(jsonString, "bottom");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    hideFooterLoader();
                }
            });
        }
        RequestHelper.addRequest(request);
    }

    private void loadNewer() {
        // throttle refreshing for 10 seconds after the newest messages were reached
        if (lastFetchTime != null && new Date().getTime() - lastFetchTime.getTime() < 10000L) {
            CommonUtils.showToast("Please wait for awhile before try getting new messages again.");
            hideHeaderLoader();
            return;
        }
        // With no messages this sends the same first-page request as loadOlder, but the result is
        // handled as "top".
        if (messages.size() == 0) {
            RequestHelper.addRequest(new ApiRequest("apiin/cf", null, new Response.Listener<String>() {
                @Override
                public void onResponse(String jsonString) {
                    hideHeaderLoader();
                    handleResponse(jsonString, "top");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    hideHeaderLoader();
                }
            }));
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("id", "" + messages.get(0).mId);
            RequestHelper.addRequest(new ApiRequest("apiin/ch", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String jsonString) {
                    hideHeaderLoader();
                    handleResponse(jsonString, "top");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    hideHeaderLoader();
                }
            }));
        }
    }

    private void parseMessages(JSONArray array) {
        for (int i = 0, ln = array.length(); i < ln; i++) {
            // Each item is parsed in its own try; the first bad item ends the loop, and the
            // messages added before it stay.
            try {
                JSONObject json = array.getJSONObject(i);
                oMsg message = new oMsg(json.getString("User"), json.getString("Content"), json.getString("Photo"), json.getString("Create"), json.getInt("ID"), json.getBoolean("Viewed"));
                messages.add(message);
                adapter.notifyDataSetChanged();
            } catch (JSONException ex) {
                break;
            }
        }
    }

    public static tabMsgInbox getInstance() {
        return instance;
    }

    public void removeMessage(int id) {
        // Removes every message with this id; remove(i--) makes the loop recheck the slot the next
        // message shifts into.
        for (int i = 0; i < messages.size(); i++) {
            oMsg msg = messages.get(i);
            if (id == msg.mId) {
                messages.remove(i--);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void handleResponse(String jsonString, String dir) {
        try {
            JSONArray arr = new JSONArray(jsonString);
            // An empty array skips parsing but still reaches the size checks: 0 < 20, so an empty
            // bottom page ends paging and an empty top page starts the throttle.
            if (arr.length() > 0)
                parseMessages(arr);
            switch (dir) {
                case "top":
                    if (arr.length() < 20) {
                        lastFetchTime = new Date();
                    }
                    break;
                default:
                    if (arr.length() < 20) {
                        // Clearing the bottom listener stops further downward requests, and the
                        // footer shows its end marker instead.
                        setBottomPullListener(null);
                        showFooterEnd();
                    }
                    break;
            }
        } catch (JSONException ex) {
        }
        // This runs even when the JSON failed to parse; with no messages it writes "0".
        if (messages.size() > 0)
            FileStore.writeFileAsync("last_msg_id", String.valueOf(messages.get(0).mId));
        else
            FileStore.writeFileAsync("last_msg_id", "0");
    }

    @Override
    public void onUpdate() {
        if (!loaded) {
            loaded = true;
            setBottomPullListener(new OnBottomPullListener() {
                @Override
                public void onBottomPulled() {
                    loadOlder();
                }
            });
            setTopPullListener(new OnTopPullListener() {
                @Override
                public void onTopPulled() {
                    loadNewer();
                }
            });
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (view instanceof tMessage) {
                        final tMessage item = (tMessage) view;
                        // The viewed flag is set locally after posting, so later taps on the same
                        // message do not post again.
                        if (!item.getData().mViewed) {
                            Map<String, String> params = new HashMap<>();
                            params.put("id", "" + item.getData().mId);
                            RequestHelper.postRequest(params, "apiin/ct");
                            item.getData().mViewed = true;
                        }
                        // The new-message marker is hidden on every tap, including taps on
                        // messages already marked as viewed.
                        item.findViewById(R.id.msg_new).setVisibility(GONE);
                        Navigator.openMessage(item.getData().mUsername, item.getData(), true);
                    }
                }
            });
            setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (view instanceof tMessage) {
                        final tMessage item = (tMessage) view;
                        AlertHelper.show2(getContext(), R.drawable.ic_warning_red, "Message Deletion", "Are you sure that you want to delete this message?", true);
                        AlertHelper.setCancelText("No");
                        AlertHelper.setConfirmButton("Yes", new AlertHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // The row is removed locally first, and the deletion is then
                                // posted without waiting for the server's answer.
                                removeMessage(item.getData().mId);
                                Map<String, String> params = new HashMap<>();
                                params.put("id", "" + item.getData().mId);
                                RequestHelper.postRequest(params, "apiin/cu");
                            }
                        });
                    }
                    // Returns true even for rows that are not tMessage views, so the long press is
                    // always consumed.
                    return true;
                }
            });
            setScrollStopListener(new OnScrollStopListener() {
                @Override
                public void onScrollStopped() {
                    ProfileIcons.loadUnknownProfiles(instance);
                }
            });
            // The footer loader shown here is hidden by both callbacks of the first loadOlder
            // request.
            showFooterLoader();
            loadOlder();
        }
    }
}
