/*
 * Loads the gallery only after the liked IDs are in memory: on its first call, onUpdate reads them
 * from FileStore, or from the server if the cache is empty, and then calls getPhotos. getPhotos
 * requests either the first page or the page after the last photo's ID, and parsePhotos appends
 * the rows and stops paging once a page is short. The static instance is set by the most recent
 * constructor and is used by the callbacks and getInstance. setLiked updates the in-memory ID
 * list, the FileStore cache and the adapter together.
 */
package com.peldatro.americanbbw.tabs;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.peldatro.americanbbw.adapters.GalleryAdapter;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.objects.oGallery;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.util.GsonHolder;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.widgets.exListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo gallery list, paged downward only. It also keeps the IDs of liked photos, cached in FileStore
 * under "like_list" as a JSON array of strings.
 */
public class tabGallery extends exListView implements UpdateListener {
    private GalleryAdapter adapter;
    private ArrayList<oGallery> photos = new ArrayList<>();
    private boolean loaded = false;
    /**
     * Each new tabGallery overwrites this, and getInstance returns null until one has been
     * constructed.
     */
    private static tabGallery instance;
    private List<String> likedIds = new ArrayList<>();

    public tabGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;
        // The adapter is given this view rather than a Context, and it shares the photos list.
        adapter = new GalleryAdapter(instance, photos);
        instance.setAdapter(adapter);
    }

    public static tabGallery getInstance() {
        return instance;
    }

    private void getPhotos() {
        if (photos.size() == 0) {
            // The first page is requested with null params; later pages send the last photo's mID.
            RequestHelper.addRequest(new ApiRequest("apiin/aw", null, new Response.Listener<String>() {
                @Override
                public void onResponse(String jsonString) {
                    instance.hideFooterLoader();
                    parsePhotos(jsonString);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    instance.hideFooterLoader();
                    // Errors hide the loader and are passed to RequestHelper.showVolleyError; the
                    // bottom pull listener stays, so pulling again retries.
                    RequestHelper.showVolleyError(instance, volleyError);
                }
            }));
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("id", "" + photos.get(photos.size() - 1).mID);
            RequestHelper.addRequest(new ApiRequest("apiin/ay", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String jsonString) {
                    instance.hideFooterLoader();
                    parsePhotos(jsonString);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    instance.hideFooterLoader();
                    RequestHelper.showVolleyError(instance, volleyError);
                }
            }));
        }
    }

    private void parsePhotos(String jsonString) {
        try {
            JSONArray arr = new JSONArray(jsonString);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject photo = arr.getJSONObject(i);
                // Any missing or mistyped key stops the loop: rows already added stay, and the
                // short-page check below is skipped.
                oGallery pic = new oGallery(photo.getInt("fID"), photo.getString("fNa"), photo.getString("fDe"), photo.getString("fCr"), photo.getInt("lCo"), photo.getInt("cCo"));
                photos.add(pic);
                adapter.notifyDataSetChanged();
            }
            // a short page means there are no more photos to load
            if (arr.length() < 10) {
                // Removing the bottom pull listener means later pulls send no request.
                instance.setBottomPullListener(null);
                instance.showFooterEnd();
            }
        } catch (JSONException ex) {
        }
    }

    @Override
    public void onUpdate() {
        if (!loaded) {
            loaded = true;
            instance.setScrollStopListener(new OnScrollStopListener() {
                @Override
                public void onScrollStopped() {
                    ProfileIcons.loadUnknownProfiles(instance);
                }
            });
            instance.setBottomPullListener(new OnBottomPullListener() {
                @Override
                public void onBottomPulled() {
                    getPhotos();
                }
            });
            instance.showFooterLoader();
            String ids = FileStore.readFile("like_list");
            // A null or empty cache triggers the server fetch; on success the IDs are loaded,
            // written back to the cache, and only then are photos requested.
            if (TextUtils.isEmpty(ids)) {
                RequestHelper.addRequest(new ApiRequest("apiin/ba", null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonString) {
                        loadLikes(jsonString);
                        saveLikes();
                        getPhotos();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // If this fetch fails, no photos are requested and loaded stays true, so
                        // onUpdate will not retry; only a bottom pull then calls getPhotos.
                        RequestHelper.showVolleyError(instance, volleyError);
                        instance.hideFooterLoader();
                    }
                }));
            } else {
                loadLikes(ids);
                getPhotos();
            }
        }
    }

    /**
     * Appends to the existing IDs without clearing them, so calling it twice can add duplicates;
     * empty IDs are skipped, and a bad element stops the loop but keeps the IDs read before it.
     */
    public void loadLikes(String jsonString) {
        if (likedIds == null)
            likedIds = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(jsonString);
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.getString(i);
                if (!TextUtils.isEmpty(id)) {
                    likedIds.add(id);
                }
            }
        } catch (JSONException ex) {

        }
    }

    public boolean isLiked(String id) {
        // Null or empty IDs are never liked; the lookup is a linear search through the list.
        return (likedIds != null && !TextUtils.isEmpty(id) && likedIds.indexOf(id) >= 0);
    }

    public void addLike(String id) {
        if (likedIds == null)
            likedIds = new ArrayList<>();
        // An ID already present is ignored, so FileStore is written only when an ID is added.
        if (likedIds.indexOf(id) < 0) {
            likedIds.add(id);
            saveLikes();
        }
    }

    public void removeLike(String id) {
        if (likedIds != null) {
            // FileStore is rewritten even when the ID was not in the list.
            likedIds.remove(id);
            saveLikes();
        }
    }

    private void saveLikes() {
        // The whole list is written as a Gson JSON array of strings, the same format loadLikes
        // reads back.
        FileStore.writeFileAsync("like_list", GsonHolder.getGson().toJson(likedIds));
    }

    @Override
    public GalleryAdapter getAdapter() {
        return adapter;
    }

    /**
     * The int ID is stored as its decimal string in the like list, while the adapter receives the
     * int itself.
     */
    public void setLiked(int id, boolean liked) {
        if (liked) {
            addLike("" + id);
        } else {
            removeLike("" + id);
        }
        adapter.updateLikers(id, liked);
    }
}
