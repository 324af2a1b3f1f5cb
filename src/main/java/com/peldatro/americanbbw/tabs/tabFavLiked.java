/*
 * List view of the users the current user likes, paged from the server. onUpdate runs once: it
 * registers a bottom-pull listener and calls getOlder, which asks for the first page or the page
 * after the last row's mID and hands the response to loadLikers. Tapping a row opens that profile.
 * A long press asks for confirmation, then posts a removal, drops the matching rows and sets the
 * cached "Lkd" field to "0". The static instance gives other code access to addLiker and
 * removeLiker. The likers list is shared with the adapter, so every change is followed by
 * notifyDataSetChanged.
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
import com.peldatro.americanbbw.objects.oLiker;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.templates.tSimpProfile;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.widgets.AlertHelper;
import com.peldatro.americanbbw.widgets.exListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tabFavLiked extends exListView implements UpdateListener {

    // UI
    private LikerAdapter adapter;
    private ArrayList<oLiker> likers = new ArrayList<>();
    private boolean initialized = false;
    /**
     * Holds the most recently constructed view; getInstance returns null before any has been
     * built.
     */
    private static tabFavLiked instance;

    public static tabFavLiked getInstance(){
        return instance;
    }

    public tabFavLiked(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapter, View v, int position, long arg) {
                // Only rows shown as tSimpProfile respond; the username comes from the view, not
                // from the likers list.
                if (v instanceof tSimpProfile) {
                    Navigator.openProfile(((tSimpProfile) v).getUsername());
                }
            }
        });

        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View v, int position, long id) {

                // Nothing changes unless the confirm listener below runs.
                AlertHelper.show2(getContext(), R.drawable.ic_warning_red, "Remove Who I like", "Are you sure that you want to delete this user from the list?", false);
                AlertHelper.setCancelText("NO");
                AlertHelper.setConfirmButton("YES", new AlertHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                if (v instanceof tSimpProfile) {
                                    tSimpProfile profile = (tSimpProfile) v;

                                    Map<String, String> params = new HashMap<>();
                                    params.put("name", profile.getUsername());
                                    // There is no callback, so the local rows are removed whatever
                                    // the server replies.
                                    RequestHelper.postRequest(params, "apiin/bv");

                                    for (int i = 0; i < likers.size(); i++) {
                                        oLiker liker = likers.get(i);
                                        if(liker.mUsername.equals(profile.getUsername())) {
                                            likers.remove(liker);
                                            // Stepping back after a removal makes the next pass
                                            // check the element that shifted into this index, so
                                            // adjacent duplicates are all removed.
                                            i--;
                                        }
                                    }

                                    // Sets the cached "Lkd" field for this user to "0".
                                    FileStore.updateFieldAsync(profile.getUsername(), "Lkd", "0");
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                );
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });


        // Init adapter
        adapter = new LikerAdapter(context, likers);
        setAdapter(adapter);
    }

    /**
     * Appends each parsed liker and registers it with ProfileIcons. A JSONException stops the
     * loop, leaving earlier rows added and shown, but with no end footer.
     */
    private void loadLikers(JSONArray likersArr, String direction) {

        try {
            for (int i = 0; i < likersArr.length(); i ++) {
                JSONObject item = likersArr.getJSONObject(i);

                // JSON keys map in constructor order: "Sex" goes to sexuality and "Sts" to status.
                oLiker liker = new oLiker(item.getInt("LID"),
                        item.getString("Nam"),
                        item.getBoolean("Icon"),
                        item.getString("Age"),
                        item.getString("Gdr"),
                        item.getString("Sex"),
                        item.getString("Sts"),
                        item.getString("Cty"));

                likers.add(liker);

                ProfileIcons.addLiker(liker);
            }

            adapter.notifyDataSetChanged();

            // A page shorter than 20 marks the end: 13 rows show the end footer, while exactly 20
            // leave further pulls possible.
            if(likersArr.length() < 20)
                showFooterEnd();

        } catch (JSONException e) {
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * An empty list asks "apiin/by" for the first page; otherwise "apiin/bz" gets the last row's
     * mID as a cursor. Both paths hide the footer loader on success and on error, and ignore a
     * response that does not parse as an array.
     */
    private void getOlder() {
        if(adapter.getCount() == 0) {
            final Map<String, String> params = new HashMap<>();

            RequestHelper.addRequest(new ApiRequest("apiin/by", params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            hideFooterLoader();
                            try {
                                JSONArray likersArr = new JSONArray(response);
                                loadLikers(likersArr, "bottom");
                            } catch (JSONException e) {
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideFooterLoader();
                }
            }));
        }else{
            // The cursor is the bottom row: with 20 rows and row 20 at mID 857, the request sends
            // id=857.
            oLiker lastItem = adapter.getLiker(adapter.getCount() - 1);


            final Map<String, String> params = new HashMap<>();
            params.put("id", "" + lastItem.mID);

            RequestHelper.addRequest(new ApiRequest("apiin/bz", params,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    hideFooterLoader();
                                    try {
                                        JSONArray likersArr = new JSONArray(response);
                                        loadLikers(likersArr, "bottom");
                                    } catch (JSONException e) {
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideFooterLoader();
                        }
                    }
                ));
        }
    }

    /**
     * Adds at the top unless a row with the same username exists, comparing with Objects.equals so
     * null names match each other. The new row's mID becomes one above the current top, for
     * example 857 becomes 858; in an empty list it keeps its own mID.
     */
    public void addLiker(oLiker liker){
        boolean unique = true;

        for(oLiker listed : likers){
            if(Objects.equals(liker.mUsername, listed.mUsername))
                unique = false;
        }

        if(unique) {
            if (likers.size() > 0)
                liker.mID = likers.get(0).mID + 1;

            likers.add(0, liker);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes every row with this username, stepping the index back after each removal so the
     * shifted element is checked.
     */
    public void removeLiker(String username){
        for(int i = 0; i < likers.size(); i ++){
            if(Objects.equals(username, likers.get(i).mUsername)) {
                likers.remove(i--);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs once; the footer loader shown here is hidden by getOlder's response or error callback.
     */
    @Override
    public void onUpdate() {
        if(initialized)
            return;

        initialized = true;

        setBottomPullListener(new com.peldatro.americanbbw.widgets.exListView.OnBottomPullListener() {
            @Override
            public void onBottomPulled() {
                getOlder();
            }
        });

        showFooterLoader();
        getOlder();
    }
}
