/*
 * Shows oSubSimp items in rows from the sub template, one row per item in list order. Each row is
 * a tSub bound to its item.
 */
package com.peldatro.americanbbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.objects.oSubSimp;
import com.peldatro.americanbbw.templates.tSub;

import java.util.ArrayList;

public class SubAdapter extends ArrayAdapter {

    private ArrayList<oSubSimp> subs;
    private LayoutInflater inflater;

    public SubAdapter(Context context, ArrayList<oSubSimp> mSubs){
        super(context, 0, mSubs);
        this.subs = mSubs;
        this.inflater = LayoutInflater.from(context);
    }

    public oSubSimp getSub(int pos){
        // Null only when the list is null; an out-of-range position throws
        // IndexOutOfBoundsException.
        return subs != null ? subs.get(pos) : null;
    }

    @Override
    public int getCount() {
        return this.subs != null ? subs.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getSub(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        oSubSimp simp = getSub(position);
        View view = convertView;

        if (view == null)
            view = this.inflater.inflate(R.layout.template_sub, null);

        // Unchecked cast: template_sub's root must be a tSub, or this throws ClassCastException.
        tSub row = (tSub) view;
        row.bind(simp);

        return row;
    }
}
