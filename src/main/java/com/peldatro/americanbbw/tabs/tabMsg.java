/*
 * Holds the two message tabs, Inbox and Sent: onAttachedToWindow rebuilds both with their layouts
 * on each attach, and the first onUpdate call selects the Inbox tab.
 */
package com.peldatro.americanbbw.tabs;

import android.content.Context;
import android.util.AttributeSet;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.objects.oTab;
import com.peldatro.americanbbw.widgets.TabsView;

import java.util.ArrayList;

public class tabMsg extends TabsView implements UpdateListener {

    private boolean activated = false;

    public tabMsg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onUpdate() {
        // Later updates do not reselect a tab, so the user's choice stays as it is.
        if (!activated) {
            activated = true;
            setActive(0);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ArrayList<oTab> tabs = new ArrayList<>();
        oTab tab = new oTab("Inbox", 0, 0, 0, R.layout.tab_msg_inbox);
        tabs.add(tab);
        tab = new oTab("Sent", 0, 0, 0, R.layout.tab_msg_sent);
        tabs.add(tab);
        setTabs(tabs);
    }
}
