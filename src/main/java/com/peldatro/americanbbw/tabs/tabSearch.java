/*
 * Hosts two search tabs that are rebuilt each time the view attaches to a window, and activates
 * the first tab the first time onUpdate runs.
 */
package com.peldatro.americanbbw.tabs;

import android.content.Context;
import android.util.AttributeSet;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.objects.oTab;
import com.peldatro.americanbbw.widgets.TabsView;

import java.util.ArrayList;

public class tabSearch extends TabsView implements UpdateListener
{
    private boolean initialized = false;

    public tabSearch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onUpdate()
    {
        if (!initialized)
        {
            initialized = true;
            setActive(0);
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        ArrayList<oTab> tabs = new ArrayList<oTab>();
        // Index 0 holds the advanced layout, so setActive(0) in onUpdate opens it, and Name
        // becomes index 1.
        tabs.add(new oTab("Advanced", 0, 0, 0, R.layout.tab_search_advanced));
        tabs.add(new oTab("Name", 0, 0, 0, R.layout.tab_search_username));
        setTabs(tabs);
    }
}
