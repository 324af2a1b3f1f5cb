/*
 * Runs a filtered profile search and lists the results under a header of filter controls. onUpdate
 * inflates the header once, looks up its spinners, checkbox and button, and links the two age
 * spinners. The button calls search, which clears the old results, builds the parameters from the
 * controls and queues an apiin/bj request. parseResults turns the JSON response into profile rows,
 * or adds an end-of-list footer when the result is empty. search depends on fields that only
 * onUpdate assigns, so onUpdate must run first.
 */
package com.peldatro.americanbbw.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.SimpProfileAdapter;
import com.peldatro.americanbbw.adapters.SpinnerAdapter;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.util.GeoOptions;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.objects.oGeo;
import com.peldatro.americanbbw.objects.oSimpProfile;
import com.peldatro.americanbbw.templates.tSimpProfile;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exListView;
import com.peldatro.americanbbw.widgets.exSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tabSearchAdvanced extends exListView implements UpdateListener
{
    private ViewGroup headerView;
    /**
     * Inflated on the first empty result and reused afterwards, so search removes the same
     * instance that parseResults added.
     */
    private View footerView;
    private exSpinner ageFromSpinner;
    private exSpinner ageToSpinner;
    private exSpinner genderSpinner;
    private exSpinner sexualitySpinner;
    private exSpinner statusSpinner;
    private exSpinner stateSpinner;
    private exSpinner citySpinner;
    private CheckBox photoCheckBox;
    private exButtonComp searchButton;

    private ArrayList<oSimpProfile> profiles = new ArrayList<oSimpProfile>();
    private SimpProfileAdapter adapter;
    private boolean initialized = false;
    /**
     * A reference to this view for use inside the anonymous listeners, where this would mean the
     * listener itself.
     */
    private tabSearchAdvanced self = this;

    public tabSearchAdvanced(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Tapping a profile row opens that profile by username; views that are not tSimpProfile
        // are ignored.
        setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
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

            // An empty array means no matches: the end footer is added and the list stays empty
            // because search has already cleared it.
            if (array.length() == 0)
            {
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

    private void search()
    {
        // While a request is in flight the button reports loading, so repeated taps do not queue
        // overlapping searches.
        if (!searchButton.isLoading())
        {
            searchButton.startLoading();

            profiles.clear();
            adapter.notifyDataSetChanged();
            // Removes the end footer left by an earlier empty result; footerView is the only
            // footer this class adds.
            if (getFooterViewsCount() > 0) removeFooterView(footerView);

            // The state and city selections are converted together; the city parameter takes the
            // County field of the result.
            oGeo geo = GeoOptions.toGeoIndices(stateSpinner.getSelectedItem().toString(),
                    citySpinner.getSelectedItem().toString());

            Map<String, String> params = new HashMap<String, String>();
            // The age bounds go out as the spinner text. Status, gender and sexuality go out as
            // whatever GeoOptions.findIndexInArray returns for the selected text in the matching
            // option array.
            params.put("from", ageFromSpinner.getSelectedItem().toString());
            params.put("to", ageToSpinner.getSelectedItem().toString());
            params.put("status", GeoOptions.findIndexInArray(R.array.option_status, statusSpinner.getSelectedItem().toString()));
            params.put("gender", GeoOptions.findIndexInArray(R.array.option_gender, genderSpinner.getSelectedItem().toString()));
            params.put("sex", GeoOptions.findIndexInArray(R.array.option_sexuality, sexualitySpinner.getSelectedItem().toString()));
            params.put("state", geo.State);
            params.put("city", geo.County);
            // Sent as the text "true" or "false".
            params.put("photo", String.valueOf(photoCheckBox.isChecked()));

            RequestHelper.addRequest(new ApiRequest("apiin/bj", params, new Response.Listener<String>()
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
                    // On failure the button shows its error state and the Volley error is reported
                    // against this view.
                    searchButton.showError();
                    RequestHelper.showVolleyError(self, error);
                }
            }));
        }
    }

    @Override
    public void onUpdate()
    {
        if (!initialized)
        {
            initialized = true;

            // Inflated with this list only as the layout parent, without attaching, so that
            // addHeaderView can place it as the first list row.
            headerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.partial_search_advanced, this, false);

            addHeaderView(headerView);

            // Looked up after addHeaderView so that the header's controls can be found from the
            // list.
            ageFromSpinner = (exSpinner) findViewById(R.id.search_age_from);
            ageToSpinner = (exSpinner) findViewById(R.id.search_age_to);
            genderSpinner = (exSpinner) findViewById(R.id.search_gender);
            sexualitySpinner = (exSpinner) findViewById(R.id.search_sexualiy);
            statusSpinner = (exSpinner) findViewById(R.id.search_type);
            stateSpinner = (exSpinner) findViewById(R.id.search_state);
            citySpinner = (exSpinner) findViewById(R.id.search_city);
            photoCheckBox = (CheckBox) findViewById(R.id.search_photo);

            ageFromSpinner.setOnSelectionChangedListener(new com.peldatro.americanbbw.widgets.exSpinner.OnSelectionChangedListener()
            {
                @Override
                public void onSelectionChanged(exSpinner spinner)
                {
                    // Rebuilds the Age To choices as only the options strictly after the selected
                    // Age From. With options 18, 19, 20 and 21 and Age From set to 19 (index 1),
                    // Age To offers 20 and 21; text that is not found gives index -1 and keeps
                    // every option.
                    ArrayList<String> ageOptions = GeoOptions.getAgeOptions();
                    ArrayList<String> toAgeOptions = new ArrayList<String>();

                    int index = ageOptions.indexOf(ageFromSpinner.getSelectedItem().toString());

                    for (int i=0; i<ageOptions.size(); i++)
                    {
                        if (i > index) toAgeOptions.add(ageOptions.get(i));
                    }

                    SpinnerAdapter ageToAdapter = new SpinnerAdapter(ageToSpinner, toAgeOptions,
                            "Age To", R.layout.spinner_textview_unborder);
                    ageToSpinner.setAdapter(ageToAdapter);
                    // Resetting to position 0 drops any earlier Age To choice, which may no longer
                    // be in the list.
                    ageToSpinner.setSelection(0);
                }
            });

            GeoOptions.bindStateCountySpinners(stateSpinner, citySpinner, "", "no preference", R.layout.spinner_textview_unborder);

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
