/*
 * Holds the two favourites tabs: each time the view is attached to a window, onAttachedToWindow
 * rebuilds both tabs with their layouts, and the first call to onUpdate activates tab 0.
 */
package com.peldatro.americanbbw.tabs;

import android.content.Context;
import android.util.AttributeSet;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.objects.oTab;
import com.peldatro.americanbbw.widgets.TabsView;

import java.util.ArrayList;

public class tabFavs extends TabsView implements UpdateListener {

    private boolean activated = false;

    public tabFavs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onUpdate() {
        // Only the first update selects a tab; later updates leave the user's current choice as it
        // is.
        if (!activated) {
            activated = true;
            setActive(0);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ArrayList<oTab> tabs = new ArrayList<>();
        oTab tab = new oTab("Who Like Me", 0, 0, 0, R.layout.tab_fav_like);
        tabs.add(tab);
        tab = new oTab("Who I Like", 0, 0, 0, R.layout.tab_fav_liked);
        tabs.add(tab);
        setTabs(tabs);
    }
}
