/*
 * Searches profiles by username in one of two modes chosen by a radio group, and lists the results
 * under a header with the name field, the mode buttons and a search button. onUpdate builds and
 * wires the header once. The button calls search, which checks the lowercased, trimmed name
 * against the rule for the chosen mode and queues an apiin/bi request with type 1 or 2.
 * parseResults fills the list, or adds the end footer when the result is empty. search relies on
 * the views that onUpdate looks up, so it must not run before onUpdate.
 */
package com.peldatro.americanbbw.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.SimpProfileAdapter;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.TextFilter;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.objects.oSimpProfile;
import com.peldatro.americanbbw.templates.tSimpProfile;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exEditComp;
import com.peldatro.americanbbw.widgets.exListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tabSearchUsername extends exListView implements UpdateListener
{
    private ViewGroup headerView;
    private View footerView;
    private exEditComp nameInput;
    private RadioGroup radioGroup;
    private exButtonComp searchButton;

    /**
     * A reference to this view for the anonymous listeners, where this would mean the listener
     * itself.
     */
    private tabSearchUsername self = this;
    private ArrayList<oSimpProfile> profiles = new ArrayList<oSimpProfile>();
    private SimpProfileAdapter adapter;
    private boolean initialized = false;

    public tabSearchUsername(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only tSimpProfile rows open a profile; other views in the list are ignored.
                if (view instanceof tSimpProfile)
                {
                    tSimpProfile profile = (tSimpProfile) view;
                    Navigator.openProfile(profile.getUsername());
                }
            }
        });

        adapter = new SimpProfileAdapter(context, profiles);
        setAdapter(adapter);
    }

    private void parseResults(String response)
    {
        try
        {
            JSONArray array = new JSONArray(response);

            if (array.length() == 0)
            {
                // Kept in footerView, so the next search removes this same end marker.
                if (footerView == null)
                {
                    footerView = LayoutInflater.from(getContext()).inflate(R.layout.partial_end, null);
                }

                addFooterView(footerView);
                return;
            }

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject obj = array.getJSONObject(i);

                // Each element must supply Nam, Icon, Age, Gdr, Sex, Sts and Cty. A missing key or
                // wrong type throws and stops the loop, keeping the rows already added.
                oSimpProfile profile = new oSimpProfile(
                        obj.getString("Nam"),
                        obj.getBoolean("Icon"),
                        obj.getString("Age"),
                        obj.getString("Gdr"),
                        obj.getString("Sex"),
                        obj.getString("Sts"),
                        obj.getString("Cty"));

                profiles.add(profile);
                adapter.notifyDataSetChanged();
            }
        }
        catch (JSONException e) {/* ignore */}
    }

    public void search()
    {
        // A request in flight keeps the button in its loading state, so repeated taps do not start
        // a second search.
        if (!searchButton.isLoading())
        {
            searchButton.startLoading();

            // The old results and footer are cleared before validation, so an invalid name still
            // leaves the list empty.
            profiles.clear();
            adapter.notifyDataSetChanged();
            if (getFooterViewsCount() > 0) removeFooterView(footerView);

            // For example, "  AbcD1 " becomes "abcd1" before validation and is sent in that form.
            String name = nameInput.getText().toString().toLowerCase().trim();
            ApiRequest request;

            if (radioGroup.getCheckedRadioButtonId() == R.id.search_radioBtn1)
            {
                // Mode 1 accepts only names that pass TextFilter.isValidUsername. A rejected name
                // puts an error on the field and the button, and nothing is sent.
                if (!TextFilter.isValidUsername(name))
                {
                    nameInput.setError(getContext().getString(R.string.hint_username));
                    searchButton.showError();
                    return;
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("username", name);
                params.put("type", "1");
                request = new ApiRequest("apiin/bi", params, new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        searchButton.stopLoading();
                        parseResults(response);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        searchButton.showError();
                        RequestHelper.showVolleyError(self, error);
                    }
                });
            }
            else if (radioGroup.getCheckedRadioButtonId() == R.id.search_radioBtn2)
            {
                // Mode 2 needs at least 4 characters after trimming: "abc" (3) is rejected, while
                // "abcd" (4) is sent with type 2.
                if (name.length() < 4)
                {
                    nameInput.setError(getContext().getString(R.string.search_user_like));
                    searchButton.showError();
                    return;
                }

                searchButton.startLoading();

                Map<String, String> params = new HashMap<String, String>();
                params.put("username", name);
                params.put("type", "2");
                request = new ApiRequest("apiin/bi", params, new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        searchButton.stopLoading();
                        parseResults(response);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        searchButton.showError();
                        RequestHelper.showVolleyError(self, error);
                    }
                });
            }
            else return;

            RequestHelper.addRequest(request);
        }
    }

    @Override
    public void onUpdate()
    {
        if (!initialized)
        {
            initialized = true;

            headerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.partial_search_username, this, false);
            addHeaderView(headerView);

            nameInput = (exEditComp) findViewById(R.id.search_name);
            // Starts with the hint for mode 1; the listener below swaps the hint whenever the
            // checked mode changes.
            nameInput.setHint(getResources().getString(R.string.search_user_full));
            radioGroup = (RadioGroup) findViewById(R.id.serch_radio);

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    if (radioGroup.getCheckedRadioButtonId() == R.id.search_radioBtn1)
                    {
                        nameInput.setHint(getResources().getString(R.string.search_user_full));
                    }
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.search_radioBtn2)
                    {
                        nameInput.setHint(getResources().getString(R.string.search_user_like));
                    }
                }
            });

            // Looked up in headerView directly, so the id is resolved only within the header.
            searchButton = (exButtonComp) headerView.findViewById(R.id.btn);
            searchButton.setClickListener(new com.peldatro.americanbbw.widgets.ButtonClickListener()
            {
                @Override
                public void onClicked(exButtonComp v)
                {
                    search();
                }
            });
        }
    }
}
