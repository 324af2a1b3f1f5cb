/*
 * Binds a list of oSimpProfile into rows from the simple-profile template, one per item, in list
 * order with no sorting. It keeps the inherited notifyDataSetChanged, so after changing the list a
 * notify only redraws.
 */
package com.peldatro.americanbbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.objects.oSimpProfile;
import com.peldatro.americanbbw.templates.tSimpProfile;

import java.util.ArrayList;

public class SimpProfileAdapter extends ArrayAdapter {

    private ArrayList<oSimpProfile> profiles;
    private LayoutInflater inflater;

    public SimpProfileAdapter(Context context, ArrayList<oSimpProfile> mProfiles){
        super(context, 0, mProfiles);
        this.profiles = mProfiles;
        this.inflater = LayoutInflater.from(context);
    }

    public oSimpProfile getProfile(int pos){
        // Null only when the list is null; an out-of-range position throws
        // IndexOutOfBoundsException.
        return profiles != null ? profiles.get(pos) : null;
    }

    @Override
    public int getCount() {
        return this.profiles != null ? profiles.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getProfile(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        oSimpProfile profile = getProfile(position);
        View view = convertView;

        if (view == null)
            view = this.inflater.inflate(R.layout.template_simp_profile, null);

        // A view that is not a tSimpProfile is returned without being bound.
        if (view instanceof tSimpProfile) {
            tSimpProfile s = (tSimpProfile) view;
            s.bind(profile);
        }

        return view;
    }
}
