/*
 * Shows the users who like the current user as a list that loads pages from the server in both
 * directions and lets the user open or remove an entry. The constructor wires tap and long-press
 * handlers and binds LikerAdapter to the likers list, and onUpdate installs the pull listeners
 * once and starts the first downward load. getOlder and getNewer send either a first-page request
 * or a request carrying the last or first row's ID, and pass each parsed page to addLikers.
 * addLikers inserts the rows and either shows the end marker or sets lastFetchTime, which getNewer
 * reads to throttle refreshes.
 */
package com.peldatro.americanbbw.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.LikerAdapter;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.objects.oLiker;
import com.peldatro.americanbbw.templates.tSimpProfile;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.util.Navigator;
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

public class tabFavLiker extends exListView implements UpdateListener {
    private LikerAdapter adapter;
    /**
     * Backs the adapter directly: code changes this list and then calls notifyDataSetChanged so
     * the view catches up.
     */
    private ArrayList<oLiker> likers = new ArrayList<>();
    /**
     * Makes the setup in onUpdate run once; later onUpdate calls do nothing.
     */
    private boolean loaded = false;
    /**
     * Stays null until a "top" page comes back with fewer than 20 rows; while it is null, getNewer
     * never throttles.
     */
    private Date lastFetchTime;

    public tabFavLiker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows that are not tSimpProfile views are ignored by the tap handler.
                if (view instanceof tSimpProfile) {
                    Navigator.openProfile(((tSimpProfile) view).getUsername());
                }
            }
        });
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int i, long l) {
                // Removal happens only when the dialog is confirmed; returning true below consumes
                // the long press, so no tap follows it.
                AlertHelper.show2(getContext(), R.drawable.ic_warning_red, "Remove Who Likes You", "Are you sure that you want to delete this user from the list?", false);
                AlertHelper.setCancelText("NO");
                AlertHelper.setConfirmButton("YES", new AlertHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (view instanceof tSimpProfile) {
                            tSimpProfile profile = (tSimpProfile) view;
                            Map<String, String> params = new HashMap<>();
                            params.put("name", profile.getUsername());
                            // The removal is posted without waiting for its result, and the local
                            // list is pruned right away either way.
                            RequestHelper.postRequest(params, "apiin/dk");
                            // Removes every row with that username, not only the pressed one; i--
                            // rechecks the slot that the next row shifts into. Example: [a, b, b]
                            // removing b: b at index 1 goes, i drops to 0, the loop moves it back
                            // to 1, and the second b is found there.
                            for (int i = 0; i < likers.size(); i++) {
                                oLiker liker = likers.get(i);
                                if (liker.mUsername.equals(profile.getUsername())) {
                                    likers.remove(liker);
                                    i--;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                return true;
            }
        });
        // The adapter shares the likers list itself, so rows added later appear once
        // notifyDataSetChanged runs.
        adapter = new LikerAdapter(context, likers);
        setAdapter(adapter);
    }

    @Override
    public void onUpdate() {
        if (!loaded) {
            this.loaded = true;
            setBottomPullListener(new OnBottomPullListener() {
                @Override
                public void onBottomPulled() {
                    getOlder();
                }
            });
            setTopPullListener(new OnTopPullListener() {
                @Override
                public void onTopPulled() {
                    getNewer();
                }
            });
            // The footer loader is shown before the first load, and both callbacks in getOlder
            // hide it again.
            showFooterLoader();
            getOlder();
        }
    }

    private void getOlder() {
        // With no rows, the first page is requested with empty params; otherwise the last row's
        // mID is sent so the server returns the rows after it.
        if (adapter.getCount() == 0) {
            HashMap<String, String> params = new HashMap<>();
            RequestHelper.addRequest(new ApiRequest("apiin/cb", params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String jsonString) {
                            hideFooterLoader();
                            // Unparsable JSON leaves the list unchanged; the loader has already
                            // been hidden, and no message is shown.
                            try {
                                JSONArray arr = new JSONArray(jsonString);
                                addLikers(arr, "bottom");
                            } catch (JSONException ex) {

                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Network errors only hide the loader: nothing is shown, and a later
                            // pull sends the same request again.
                            hideFooterLoader();
                        }
                    }));
        } else {
            oLiker lastLiker = adapter.getLiker(adapter.getCount() - 1);
            Map<String, String> params = new HashMap<>();
            params.put("id", "" + lastLiker.mID);
            RequestHelper.addRequest(new ApiRequest("apiin/cc", params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String jsonString) {
                            hideFooterLoader();
                            try {
                                JSONArray arr = new JSONArray(jsonString);
                                addLikers(arr, "bottom");
                            } catch (JSONException ex) {

                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            hideFooterLoader();
                        }
                    }));
        }
    }

    /**
     * Rows of a "top" page go above the shown ones, others below them. A page of fewer than 20
     * rows marks an end. dir "top" starts the refresh throttle, and any other value shows the
     * footer end marker.
     */
    private void addLikers(JSONArray arr, String dir) {
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                // Each key must be present with the given type. Otherwise parsing stops, rows
                // already added stay and are shown, and the page-size checks are skipped.
                oLiker liker = new oLiker(item.getInt("LID"), item.getString("Nam"), item.getBoolean("Icon"), item.getString("Age"), item.getString("Gdr"), item.getString("Sex"), item.getString("Sts"), item.getString("Cty"));
                // For "top" each row goes in at its own page index, so the page keeps its order
                // above the old rows. Example: page [x, y] on list [a, b] puts x at 0 and then y
                // at 1, giving [x, y, a, b].
                likers.add(dir.equals("top") ? i : likers.size(), liker);
                ProfileIcons.addLiker(liker);
            }
            adapter.notifyDataSetChanged();
            switch (dir) {
                case "top":
                    // a short page means the newest records were reached
                    if (arr.length() < 20) {
                        this.lastFetchTime = new Date();
                    }
                    break;
                default:
                    if (arr.length() < 20) {
                        showFooterEnd();
                    }
                    break;
            }
        } catch (JSONException ex) {
            // Refreshes the view so that rows added before the malformed item are shown.
            adapter.notifyDataSetChanged();
        }
    }

    private void getNewer() {
        // throttle refreshing for 10 seconds after the newest records were reached
        if (lastFetchTime != null && new Date().getTime() - lastFetchTime.getTime() < 10000L) {
            CommonUtils.showToast("Please wait for awhile before try getting new records again.");
            hideHeaderLoader();
            return;
        }
        // With no rows this sends the same first-page request as getOlder, but the result is
        // handled as "top", so a short page starts the throttle instead of showing the footer end.
        if (adapter.getCount() == 0) {
            HashMap<String, String> params = new HashMap<>();
            RequestHelper.addRequest(new ApiRequest("apiin/cb", params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String jsonString) {
                            hideHeaderLoader();
                            try {
                                JSONArray arr = new JSONArray(jsonString);
                                addLikers(arr, "top");
                            } catch (JSONException ex) {

                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            hideHeaderLoader();
                        }
                    }));
        } else {
            // The first row's mID is the cursor, so the server returns the rows newer than it.
            oLiker firstLiker = adapter.getLiker(0);
            Map<String, String> params = new HashMap<>();
            params.put("id", "" + firstLiker.mID);
            RequestHelper.addRequest(new ApiRequest("apiin/cd", params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String jsonString) {
                            hideHeaderLoader();
                            try {
                                JSONArray arr = new JSONArray(jsonString);
                                addLikers(arr, "top");
                            } catch (JSONException ex) {

                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            hideHeaderLoader();
                        }
                    }));
        }
    }
}
