/*
 * Keeps a process-wide list of short profiles and uses it to choose what a profile image view
 * shows: the support icon, an icon loaded by ImageLoader, or a gender drawable. Profiles enter the
 * list through addLiker, addProfile and the server lookup in loadUnknownProfiles. That lookup
 * collects the names of visible list rows not yet known, requests them in one call, stores the
 * answers and asks the rows to load their icons again. An entry is added only when its username is
 * not already present, so the first data stored for a name is kept.
 */
package com.peldatro.americanbbw.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.image.ImageLoader;
import com.peldatro.americanbbw.objects.oLiker;
import com.peldatro.americanbbw.objects.oSimpProfile;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.interfaces.UserSession;
import com.peldatro.americanbbw.widgets.exListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileIcons
{
    /**
     * Static and never trimmed; every lookup is a linear scan by username. The network reply in
     * loadUnknownProfiles also adds to it.
     */
    private static ArrayList<oSimpProfile> profiles = new ArrayList<>();

    public static void setProfileIcon(final ImageView view, String username)
    {
        // username is lowercased first, so "Support" also gets the bundled icon. A null username
        // throws here.
        if (Objects.equals(username.toLowerCase(), "support"))
        {
            view.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_support));
            return;
        }
        boolean isFound = false;
        for (int i=0; i<profiles.size(); i++)
        {
            oSimpProfile profile = profiles.get(i);
            if (Objects.equals(username, profile.mUsername))
            {
                // When mIcon is true, the picture comes from ImageLoader under "images/icons/"
                // with the username.
                if (profile.mIcon)
                {
                    ImageLoader.loadImage(view,"images/icons/", username);
                }
                else
                {
                    // "0", "1" and "2" pick the male, female and transgender drawables, and any
                    // other code gets a generic image. These come straight from the view's
                    // resources, not from DrawableCache.
                    switch (profile.mGender)
                    {
                        case "0":
                            view.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_male,null));
                            break;
                        case "1":
                            view.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_female,null));
                            break;
                        case "2":
                            view.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_transgender,null));
                            break;
                        default:
                            view.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_image_black_24dp,null));
                            break;
                    }
                }
                isFound = true;
                break;
            }
        }
        if (!isFound)
        {
            // A name that is not cached goes straight to ImageLoader, since without cached data
            // there is no gender to fall back on.
            ImageLoader.loadImage(view,"images/icons/", username);
        }
    }

    /**
     * Makes the same choice as setProfileIcon but from the caller's own values, with no cache
     * lookup and no support case.
     */
    public static void setGenderIcon(ImageView view, String username, boolean isIcon, String gender)
    {
        if (isIcon)
        {
            ImageLoader.loadImage(view,"images/icons/", username);
        }
        else
        {
            switch (gender)
            {
                case "0":
                    view.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_male,null));
                    break;
                case "1":
                    view.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_female,null));
                    break;
                case "2":
                    view.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_transgender,null));
                    break;
                default:
                    view.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_image_black_24dp,null));
                    break;
            }
        }
    }

    /**
     * Copies the liker's fields into a new profile and stores it only if no cached entry has that
     * username; an existing entry is left as it is, not updated.
     */
    public static void addLiker(oLiker liker)
    {
        oSimpProfile newProf = new oSimpProfile(liker.mUsername,
                liker.mIcon, liker.mAge, liker.mGender,
                liker.mSexuality, liker.mStatus, liker.mCounty);
        boolean isFound = false;
        for (int i = 0; i<profiles.size(); i++)
        {
            oSimpProfile profile = profiles.get(i);
            if (Objects.equals(newProf.mUsername,profile.mUsername))
            {
                isFound = true;
            }
        }
        if (!isFound) {profiles.add(newProf);}
    }

    // Fetches the profiles of visible list rows that are not cached yet, then refreshes those rows
    public static void loadUnknownProfiles(final exListView list)
    {
        // The names to ask the server for, each at most once even when several rows show the same
        // user.
        final ArrayList<String> unknownProfiles = new ArrayList<>();
        for (int i=0; i<list.getChildCount(); i++)
        {
            View child = list.getChildAt(i);
            if (child instanceof UserSession)
            {
                UserSession row = (UserSession) child;
                // Rows with a loaded icon are skipped. Of the rest, "support" and cached names are
                // handled at once, and only unknown names go to the server.
                if (!row.isIconLoaded())
                {
                    if (!TextUtils.isEmpty(row.getUsername()))
                    {
                        // Only the exact text "support" takes this shortcut here; other casings go
                        // through the cache and, if absent, the server lookup.
                        if (Objects.equals(row.getUsername(), "support"))
                        {
                            row.loadIcon();
                        }
                        else
                        {
                            boolean isFound = false;
                            for (oSimpProfile prof : profiles)
                            {
                                if (Objects.equals(prof.mUsername, row.getUsername()))
                                {
                                    // A cached name can load its icon now, with no request.
                                    row.loadIcon();
                                    isFound = true;
                                }
                            }
                            if (!isFound)
                            {
                                if (unknownProfiles.indexOf(row.getUsername()) < 0)
                                {
                                    unknownProfiles.add(row.getUsername());
                                }
                            }
                        }
                    }
                }
            }
        }
        // Nothing is sent when every row was already loaded, cached or support.
        if (unknownProfiles.size() > 0)
        {
            Map<String, String> params = new HashMap<>();
            String strParam = "";

            for (int idx = 0; idx < unknownProfiles.size(); idx++)
            {
                String item = unknownProfiles.get(idx);
                if (!TextUtils.isEmpty(item))
                {
                    // Each name is followed by "*", so [ann, bob] becomes "ann*bob*" with a
                    // trailing star. The emptiness check repeats the one made while collecting.
                    strParam += item + "*";
                }
            }
            params.put("names", strParam);

            // Sends the joined names under "names" to apiin/dj; the request is queued through
            // RequestHelper and answered later.
            ApiRequest pRequest = new ApiRequest("apiin/dj", params,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        try
                        {
                            // The reply must be a JSON array of objects with the keys Nam, Icon,
                            // Age, Gdr, Sex, Sts and Cty. Icon is read as a boolean and the rest
                            // as strings.
                            JSONArray array = new JSONArray(response);
                            for (int idx=0; idx<array.length(); idx++)
                            {
                                JSONObject object = array.getJSONObject(idx);
                                // A missing key or malformed element throws JSONException and ends
                                // the handler: profiles already added stay, and the row refresh
                                // below is skipped.
                                oSimpProfile profile = new oSimpProfile(object.getString("Nam"),
                                    object.getBoolean("Icon"), object.getString("Age"),
                                    object.getString("Gdr"), object.getString("Sex"),
                                    object.getString("Sts"), object.getString("Cty"));
                                boolean isFound = false;
                                for (int i=0; i<profiles.size(); i++)
                                {
                                    if (Objects.equals(profile.mUsername, profiles.get(i).mUsername))
                                    {
                                        isFound = true;
                                    }
                                }
                                // As in addProfile, a name already cached keeps its older data.
                                if (!isFound){profiles.add(profile);}
                            }
                            // Walks the rows visible when the reply arrives, not those seen when
                            // the request was made, and reloads any still without an icon.
                            for (int i=0; i<list.getChildCount(); i++)
                            {
                                View child = list.getChildAt(i);
                                if (child instanceof UserSession)
                                {
                                    UserSession row = (UserSession) child;
                                    if (!row.isIconLoaded()) {row.loadIcon();}
                                }
                            }
                        }
                        catch (JSONException e) {}
                    }
                },
                new Response.ErrorListener()
                {
                    // A failed request is ignored; the rows stay as they were until the next call.
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                    }
                }
            );
            RequestHelper.addRequest(pRequest);
        }
    }

    /**
     * Applies the same add-if-absent rule as addLiker, from separate values.
     */
    public static void addProfile(String username, String age, String gender, String sexuality, String status, String county, boolean isIcon)
    {
        oSimpProfile newProf = new oSimpProfile(username, isIcon,
                age, gender, sexuality, status, county);
        boolean isFound = false;
        for (int i = 0; i<profiles.size(); i++)
        {
            oSimpProfile profile = profiles.get(i);
            if (Objects.equals(newProf.mUsername,profile.mUsername))
            {
                isFound = true;
            }
        }
        if (!isFound) {profiles.add(newProf);}
    }
}
