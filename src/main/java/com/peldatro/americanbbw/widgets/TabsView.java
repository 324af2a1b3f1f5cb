package com.peldatro.americanbbw.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.objects.oTab;

import java.util.ArrayList;

/**
 * Sub-tab container like the one TabsController builds: a strip of titles over a pager with one
 * page per tab, inflated from oTab.LayoutID. A title tap or a swipe selects a tab too.
 */
public class TabsView extends LinearLayout {

    private LinearLayout titleStrip;
    private ViewPager pager;
    private final ArrayList<View> pages = new ArrayList<>();
    private String tabsKey;
    // -1 until setActive is first called.
    private int active = -1;

    public TabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Subclasses call this on every attach. The same tabs again keep the built pages, so their
     * loaded data and the active tab survive; other tabs rebuild everything.
     */
    public void setTabs(ArrayList<oTab> tabs) {
        StringBuilder key = new StringBuilder();
        for (oTab tab : tabs) key.append(tab.LayoutID).append(tab.Tab_Name).append('\n');
        if (key.toString().equals(tabsKey)) return;
        tabsKey = key.toString();

        removeAllViews();
        pages.clear();
        Context context = getContext();
        titleStrip = new LinearLayout(context);
        pager = new ViewPager(context);
        int padding = (int) (10 * getResources().getDisplayMetrics().density);

        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            TextView title = new TextView(context);
            title.setText(tabs.get(i).Tab_Name);
            title.setGravity(Gravity.CENTER);
            title.setPadding(padding, padding, padding, padding);
            title.setTextColor(context.getColor(R.color.text_main));
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index != active) setActive(index);
                }
            });
            titleStrip.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            pages.add(LayoutInflater.from(context).inflate(tabs.get(i).LayoutID, pager, false));
        }

        addView(titleStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        pager.setOffscreenPageLimit(pages.size());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup collection, int position) {
                collection.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                collection.removeView((View) view);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position != active) setActive(position);
            }
        });

        // A tab chosen before the pages existed is opened now.
        if (active >= 0) setActive(active);
    }

    /**
     * Shows page index, highlights its title and lets the page load through onUpdate.
     */
    public void setActive(int index) {
        active = index;
        if (index >= pages.size()) return;

        for (int i = 0; i < titleStrip.getChildCount(); i++) {
            ((TextView) titleStrip.getChildAt(i)).setTextColor(
                    getContext().getColor(i == index ? R.color.nav_active : R.color.text_main));
        }
        // Set before this, active makes the onPageSelected that follows a no-op.
        if (pager.getCurrentItem() != index) pager.setCurrentItem(index);

        View page = pages.get(index);
        if (page instanceof UpdateListener) ((UpdateListener) page).onUpdate();
    }
}
