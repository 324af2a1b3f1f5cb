/*
 * Shows the user's sent messages as a list that loads more pages when pulled at the bottom and
 * refreshes when pulled at the top, using the messages list and a MessageAdapter. onUpdate
 * registers all listeners once and starts the first page load. Bottom pulls call loadOlder and top
 * pulls call refresh, and both pass their JSON responses through handleResponse into addMessages.
 * loadOlder sends the id of the last held message and refresh sends the id of the first, falling
 * back to an apiin/cg request with no parameters when the list is empty. Deleting a message
 * removes its row locally and then posts its id to the server.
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
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.objects.oMsg;
import com.peldatro.americanbbw.templates.tMessage;
import com.peldatro.americanbbw.widgets.AlertHelper;
import com.peldatro.americanbbw.widgets.exListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tabMsgSent extends exListView implements UpdateListener
{
    /**
     * Holds the most recently constructed view; getInstance returns it and the scroll-stop
     * listener passes it to ProfileIcons. It is null until a view has been built.
     */
    private static tabMsgSent instance;

    /**
     * Makes onUpdate register listeners and issue the first load only once per view, however many
     * times onUpdate is called.
     */
    private boolean initialized = false;

    /**
     * Time of the last completed top refresh. refresh refuses a new request within 10 seconds of
     * it, and null means no limit applies yet.
     */
    private Date lastFetchTime;
    private MessageAdapter adapter;
    /**
     * Given to the adapter at construction; each change made here is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<oMsg> messages = new ArrayList<oMsg>();

    public tabMsgSent(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        instance = this;

        adapter = new MessageAdapter(context, messages, false);
        setAdapter(adapter);
    }

    /**
     * Appends each element to the end of messages in array order, reading User, Content, Photo,
     * Create, ID and Viewed. A missing key or wrong type throws out of the loop, which keeps the
     * elements already added but skips the adapter notification.
     */
    private void addMessages(JSONArray array)
    {
        try
        {
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject obj = array.getJSONObject(i);
                oMsg msg = new oMsg(
                        obj.getString("User"),
                        obj.getString("Content"),
                        obj.getString("Photo"),
                        obj.getString("Create"),
                        obj.getInt("ID"),
                        obj.getBoolean("Viewed"));
                messages.add(msg);
            }

            adapter.notifyDataSetChanged();
        }
        catch (JSONException e) {/* ignore */}
    }

    public static tabMsgSent getInstance()
    {
        return instance;
    }

    /**
     * Removes every message with a matching id, not just the first. The decrement keeps i on the
     * slot the next element shifts into; for ids [5, 7, 7], removing 7 at index 1 steps back, and
     * the second 7, now at index 1, is removed too.
     */
    public void removeMessage(int id)
    {
        for (int i=0; i<messages.size(); i++)
        {
            if (id == messages.get(i).mId)
            {
                messages.remove(i--);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * dir is "top" for refresh responses and anything else for paging responses. A response
     * that does not parse as a JSON array is dropped without any change.
     */
    public void handleResponse(String response, String dir)
    {
        try
        {
            JSONArray array = new JSONArray(response);

            // An empty array adds nothing but still reaches the page-size check below, so an empty
            // paging response also ends paging.
            if (array.length() > 0) addMessages(array);

            // a page shorter than 20 items means there is nothing more to load
            switch (dir)
            {
                case "top":
                    // On the apiin/cg refresh path this is the only place the throttle time gets
                    // set, and a full page of 20 leaves it unchanged.
                    if (array.length() < 20) lastFetchTime = new Date();
                    break;
                default:
                    if (array.length() < 20)
                    {
                        // Removing the bottom listener stops further loadOlder calls. For example,
                        // a page of 12 items is below 20, so paging ends and the end footer is
                        // shown.
                        setBottomPullListener(null);
                        showFooterEnd();
                    }
            }
        }
        catch (JSONException e) {/* ignore */}
    }

    public void loadOlder()
    {
        ApiRequest request;

        // With no messages there is no id to send, so the first page comes from apiin/cg.
        // Otherwise apiin/ck receives the id of the last held message.
        if (messages.size() == 0)
        {
            request = new ApiRequest("apiin/cg", null, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    // Both outcomes hide the footer loader, and an error leaves the bottom
                    // listener in place so a later pull tries again.
                    hideFooterLoader();
                    handleResponse(response, "bottom");
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    hideFooterLoader();
                }
            });
        }
        else
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", "" + messages.get(messages.size() - 1).mId);
            request = new ApiRequest("apiin/ck", params, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    hideFooterLoader();
                    handleResponse(response, "bottom");
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    hideFooterLoader();
                }
            });
        }

        RequestHelper.addRequest(request);
    }

    @Override
    public void onUpdate()
    {
        if (!initialized)
        {
            initialized = true;

            setBottomPullListener(new OnBottomPullListener()
            {
                @Override
                public void onBottomPulled()
                {
                    loadOlder();
                }
            });

            setTopPullListener(new OnTopPullListener()
            {
                @Override
                public void onTopPulled()
                {
                    refresh();
                }
            });

            setScrollStopListener(new OnScrollStopListener()
            {
                @Override
                public void onScrollStopped()
                {
                    ProfileIcons.loadUnknownProfiles(instance);
                }
            });

            setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Only rows rendered as tMessage react to a tap; any other view in the list is
                    // ignored.
                    if (view instanceof tMessage)
                    {
                        tMessage msg = (tMessage) view;
                        Navigator.openMessage(msg.getData().mUsername, msg.getData(), false);
                    }
                }
            });

            setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (view instanceof tMessage)
                    {
                        final tMessage item = (tMessage) view;

                        AlertHelper.show2(getContext(), R.drawable.ic_warning_red, "Message Deletion",
                                "Are you sure that you want to delete this message?", true);

                        AlertHelper.setCancelText("No");

                        AlertHelper.setConfirmButton("Yes", new AlertHelper.ConfirmListener()
                        {
                            @Override
                            public void onConfirm()
                            {
                                // The row is removed before the apiin/cu post is queued, and
                                // nothing here restores it if the post fails.
                                removeMessage(item.getData().mId);

                                Map<String, String> params = new HashMap<String, String>();
                                params.put("id", "" + item.getData().mId);
                                RequestHelper.postRequest(params, "apiin/cu");
                            }
                        });
                    }

                    // Returns true for every long press, so the press is consumed even when the
                    // row is not a message.
                    return true;
                }
            });

            // The loader shown here is hidden by loadOlder's response handler or error handler.
            showFooterLoader();
            loadOlder();
        }
    }

    public void refresh()
    {
        // allow at most one refresh every 10 seconds
        if (lastFetchTime != null)
        {
            // For example, a refresh 4 seconds after the last one gives 4000 ms, which is under
            // 10000, so a toast is shown, the header loader is hidden and nothing is requested.
            if ((new Date()).getTime() - lastFetchTime.getTime() < 10000)
            {
                CommonUtils.showToast("Please wait for awhile before try getting new messages again.");
                hideHeaderLoader();
                return;
            }
        }

        if (messages.size() > 0)
        {
            Map<String, String> params = new HashMap<String, String>();
            // The id of the first held message is sent, the counterpart of the last id that
            // loadOlder sends.
            params.put("id", String.valueOf(messages.get(0).mId));

            RequestHelper.addRequest(new ApiRequest("apiin/cj", params, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    hideHeaderLoader();
                    handleResponse(response, "top");
                    // Set after every successful apiin/cj response whatever its size, so later
                    // refreshes on this path are always throttled.
                    lastFetchTime = new Date();
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    hideHeaderLoader();
                }
            }));
        }
        else
        {
            RequestHelper.addRequest(new ApiRequest("apiin/cg", null, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    hideHeaderLoader();
                    handleResponse(response, "top");
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    hideHeaderLoader();
                }
            }));
        }
    }
}
