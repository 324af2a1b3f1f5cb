/*
 * Lists oLiker entries in rows inflated from the simple-profile template, binding each through
 * tSimpProfile. notifyDataSetChanged sorts the constructor's list in place, highest mID first,
 * before the base class redraws. The caller's list is reordered too.
 */
package com.peldatro.americanbbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.objects.oLiker;
import com.peldatro.americanbbw.templates.tSimpProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LikerAdapter extends ArrayAdapter {

    private ArrayList<oLiker> likers;
    private LayoutInflater inflater;

    public LikerAdapter(Context context, ArrayList<oLiker> mLikers){
        super(context, 0, mLikers);
        this.likers = mLikers;
        this.inflater = LayoutInflater.from(context);
    }

    public oLiker getLiker(int pos){
        // Null only when the list is null; an out-of-range position throws
        // IndexOutOfBoundsException.
        return likers != null ? likers.get(pos) : null;
    }

    @Override
    public int getCount() {
        return this.likers != null ? likers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getLiker(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        oLiker liker = getLiker(position);
        View view = convertView;

        if (view == null)
            view = this.inflater.inflate(R.layout.template_simp_profile, null);

        if (view instanceof tSimpProfile) {
            tSimpProfile s = (tSimpProfile) view;
            // The same row type that SimpProfileAdapter binds oSimpProfile into also accepts an
            // oLiker here.
            s.bind(liker);
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        Collections.sort(likers, new Comparator<oLiker>() {
            @Override
            public int compare(oLiker p1, oLiker p2) {
                if (p1 == null) return 1;
                if (p2 == null) return 1;
                // Highest mID first: IDs 2, 9, 4 end up as 9, 4, 2.
                return p1.mID > p2.mID ? -1 : 1;
            }
        });
        super.notifyDataSetChanged();
    }
}
