/*
 * Shows who liked a photo in a paged list, where tapping a row opens that user's profile. The
 * photo id and like count live in the controller's Bundle arguments, and onCreateView binds the
 * list, adapter and click handler. On entry, onChangeEnded titles the header and starts loading
 * when the count is positive. loadLikers sends a first-page request or a next-page request with
 * the last liker's ID. parseLikers appends rows and stops paging once a page has fewer than 10
 * entries.
 */
package com.peldatro.americanbbw.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.LikerAdapter;
import com.peldatro.americanbbw.objects.oLiker;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.templates.tSimpProfile;
import com.peldatro.americanbbw.util.BundleBuilder;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.widgets.exHeader;
import com.peldatro.americanbbw.widgets.exListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoLikersController extends Controller {

    private LinearLayout rootLayout;
    private exListView listView;
    private LikerAdapter likerAdapter;
    /**
     * Shared with the adapter by reference; the last element's mID is the cursor for the next
     * page.
     */
    private ArrayList<oLiker> likers = new ArrayList<>();
    private String photoId;
    private String likeCount;

    /**
     * Reads "photo" and "count" from the arguments passed to super, so a controller rebuilt from
     * its Bundle gets the same values.
     */
    public PhotoLikersController(Bundle args) {
        super(args);
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);

        photoId = args.getString("photo");
        likeCount = args.getString("count");
    }

    public PhotoLikersController(String photoId, String likeCount) {
        // Packs both values under the keys that the Bundle constructor reads.
        this(new BundleBuilder(new Bundle()).putString("photo", photoId).putString("count", likeCount).getBundle());
    }

    private void loadLikers() {

        listView.showFooterLoader();

        ApiRequest request;
        // An empty list selects the first-page endpoint. Later pulls send "lid" so the server
        // continues after the last row shown.
        if (likers.size() == 0) {
            Map<String, String> params = new HashMap<>();
            params.put("fid", photoId);

            request = new ApiRequest(
                    "apiin/bd", params,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            listView.hideFooterLoader();
                            parseLikers(response);
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listView.hideFooterLoader();
                            RequestHelper.showConnectionError(rootLayout, error, R.layout.snackbar_alert_black);
                        }

                    });
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("fid", photoId);
            // A last liker with mID 58 gives lid "58".
            params.put("lid", "" + likers.get(likers.size() - 1).mID);

            request = new ApiRequest(
                    "apiin/be", params,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            listView.hideFooterLoader();
                            parseLikers(response);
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
     * Any bad element throws out of the loop. Rows added before it stay, and the short-page check
     * is skipped, so the pull listener stays installed.
     */
    private void parseLikers(String response) {

        try {
            JSONArray array = new JSONArray(response);

            for (int i = 0 ; i < array.length(); i ++) {

                JSONObject object = array.getJSONObject(i);

                oLiker likerObj = new oLiker(
                        object.getInt("LID"),
                        object.getString("Nam"),
                        object.getBoolean("Icon"),
                        object.getString("Age"),
                        object.getString("Gdr"),
                        object.getString("Sex"),
                        object.getString("Sts"),
                        object.getString("Cty")
                );

                likers.add(likerObj);
                // Notifies the adapter after each added row rather than once per page.
                likerAdapter.notifyDataSetChanged();
            }

            // Fewer than 10 rows marks the last page. For example, 4 rows show the end footer and
            // remove the pull listener, while exactly 10 keep paging open.
            if (array.length() < 10) {
                listView.showFooterEnd();
                listView.setBottomPullListener(null);
            }

        } catch (JSONException ignored) { }
    }

    @Override
    protected void onChangeEnded(ControllerChangeHandler changeHandler, ControllerChangeType changeType) {
        if (!TextUtils.isEmpty(photoId) && !TextUtils.isEmpty(likeCount)) {

            // listView and its adapter were already set in onCreateView. This block only titles
            // the header and starts loading, once per view: a view re-created for this controller
            // is a new view and gets it again.
            if (changeType.isEnter && rootLayout != getView()) {
                // The header is taken as the layout's first child.
                rootLayout = (LinearLayout) getView();
                ((exHeader) rootLayout.getChildAt(0)).setTitle("Likers");

                try {
                    // A count that is not a number, or is 0 or less, shows the end footer without
                    // any request.
                    if (Integer.parseInt(likeCount) > 0) {
                        listView.setBottomPullListener(new com.peldatro.americanbbw.widgets.exListView.OnBottomPullListener() {
                            @Override
                            public void onBottomPulled() {
                                loadLikers();
                            }
                        });

                        loadLikers();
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

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.controller_photo_liker, container, false);

        listView = (exListView) root.findViewById(R.id.listView);
        // Only rows that are tSimpProfile views open a profile; other views in the list, such as
        // the footer, are ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view instanceof tSimpProfile) {
                    Navigator.openProfile(((tSimpProfile) view).getUsername());
                }
            }
        });
        // Created per view over the same likers list, so rows loaded earlier appear again in a
        // re-created view.
        likerAdapter = new LikerAdapter(root.getContext(), likers);
        listView.setAdapter(likerAdapter);

        return root;
    }
}
