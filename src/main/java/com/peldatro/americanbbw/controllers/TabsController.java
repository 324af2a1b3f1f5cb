/*
 * Hosts the main signed-in screen: a pager of six tab pages with a row of bottom labels kept in
 * step with it. onCreateView builds the labels, pager and listeners, registers the push token with
 * the server when it has changed, and starts a membership check that decides the ad banner.
 * onChangeEnded checks the username, publishes it, sets up the banner and attaches the pager
 * adapter once per created view. Label taps and swipes both go through selectTab, which recolors
 * labels, swaps icons, moves the pager and tells the page to update.
 */
package com.peldatro.americanbbw.controllers;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.objects.oTab;
import com.peldatro.americanbbw.util.BundleBuilder;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.util.TextFilter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TabsController extends Controller {
    /**
     * Username from the arguments. If it is empty or fails isValidUsername in onChangeEnded, the
     * router's root is reset to login.
     */
    private String name;
    /**
     * Stays null until the first onChangeEnded after a view is created. It also marks whether the
     * banner and adapter have been set up for the current view.
     */
    private ViewGroup rootView;
    /**
     * Static, so goBack can reach it without an instance. It holds the pager of whichever instance
     * last created its view.
     */
    private static ViewPager pager;
    private LinearLayout tabLayout;
    private ArrayList<oTab> tabs;
    /**
     * A label counts as selected when its text color differs from defaultColor, so selection state
     * lives entirely in these label colors.
     */
    private int activeColor, defaultColor;
    private LayoutInflater inflater;

    /**
     * Recolors and swaps icons only when the target label still shows defaultColor, that is, when
     * it is not selected yet.
     */
    private void selectTab(int index) {
        boolean needLoad = false;
        TextView selected = (TextView) tabLayout.getChildAt(index);
        int currentColor = selected.getCurrentTextColor();

        if (currentColor == defaultColor) {
            for (int i = 0; i < tabLayout.getChildCount(); i++) {
                TextView itemView = (TextView) tabLayout.getChildAt(i);
                oTab tab = tabs.get(i);
                int color;

                if (i == index) {
                    color = activeColor;
                    // A drawable id of 0 means the tab has no icon for that state. Drawables are
                    // loaded on first use and cached on the oTab.
                    if (tab.Changed_DrawID != 0) {
                        if(tab.Changed_Drawable == null) {
                            tab.Changed_Drawable = getResources().getDrawable(tab.Changed_DrawID, null);
                        }
                        itemView.setCompoundDrawablesWithIntrinsicBounds(null, tab.Changed_Drawable, null, null);
                    }
                }
                else {
                    color = defaultColor;
                    if (tab.Default_DrawID != 0) {
                        if(tab.Default_Drawable == null) {
                            tab.Default_Drawable = getResources().getDrawable(tab.Default_DrawID, null);
                        }
                        itemView.setCompoundDrawablesWithIntrinsicBounds(null, tab.Default_Drawable, null, null);
                    }
                }

                itemView.setTextColor(color);
            }

            needLoad = true;
        }

        // setCurrentItem fires onPageSelected, which calls selectTab again with the same index. By
        // then the label is active and the pager is on that index, so the nested call does nothing
        // and onUpdate runs once. A swipe to page 2 arrives here with the pager already at 2, so
        // only the recoloring marks a load.
        if (index != pager.getCurrentItem()) {
            pager.setCurrentItem(index);
            needLoad = true;
        }

        if(needLoad) {
            // Looks the page up by its child position. If no view is there, or it does not
            // implement UpdateListener, nothing is notified.
            View page = pager.getChildAt(index);

            if(page != null && page instanceof UpdateListener) {
                ((UpdateListener) page).onUpdate();
            }
        }
    }

    /**
     * Moves the pager one page left, e.g. from 2 to 1, and returns true. Returns false when no
     * pager exists or it is already on the first page, so the caller can handle back itself.
     */
    public static boolean goBack() {
        if(pager == null) return false;

        if(pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            return true;
        }

        return false;
    }

    /**
     * One page per tab, inflated from the tab's LayoutID. The page view is also its key object, so
     * isViewFromObject is an identity check.
     */
    private class TabPagerAdapter extends PagerAdapter {
        public int getCount() {
            return tabs.size();
        }

        public Object instantiateItem(ViewGroup collection, int position) {
            int layoutId = tabs.get(position).LayoutID;

            // The layout is inflated with the static pager as parent for its layout parameters,
            // but the view is added to the collection passed in.
            View view = inflater.inflate(layoutId, TabsController.pager, false);
            collection.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Reads the username from the arguments under the key "name". Retaining the view on detach
     * keeps the pages and their state across pushes.
     */
    public TabsController(Bundle args) {
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);

        if (args != null) {
            name = args.getString("name");
        } else {
            Router router = getRouter();
            router.setRoot(
                    RouterTransaction.with(new LoginController()));
        }
    }

    /**
     * Puts the name into a Bundle under "name", so the value sits in the controller's arguments
     * and the Bundle constructor can read it.
     */
    public TabsController(String name) {
        this(
                new BundleBuilder(new Bundle())
                        .putString("name", name)
                        .getBundle()
        );


    }

    @Override
    protected void onChangeEnded(ControllerChangeHandler changeHandler, ControllerChangeType changeType) {
        super.onChangeEnded(changeHandler, changeType);

        // Runs after every change involving this controller. Setup happens only while rootView is
        // null, i.e. on the first change after a view is created.
        if(!TextUtils.isEmpty(this.name) && TextFilter.isValidUsername(this.name)) {
            exApplication.userToken = this.name;

            if (rootView == null) {
                rootView = (ViewGroup) getView();

                AdView mAdView = rootView.findViewById(R.id.adBanner);

                // Hides the banner if adsReady is already true and otherwise loads an ad. The
                // membership reply started in onCreateView can arrive later and hide the banner
                // then.
                if (exApplication.adsReady) {
                    mAdView.setVisibility(View.GONE);
                } else{
                    mAdView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                }

                // The adapter is attached here rather than in onCreateView. selectTab(0) marks the
                // first label active, since every label starts in defaultColor.
                TabPagerAdapter adapter = new TabPagerAdapter();
                pager.setAdapter(adapter);

                selectTab(0);
            }
        } else {
            Router router = getRouter();
            router.setRoot(
                    RouterTransaction.with(new LoginController()));
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        this.inflater = inflater;

        // Compares the current push token with the one stored as "firebase_id" and acts only when
        // they differ. The new token is stored and, on the FileStore executor, posted to the
        // server unless the "notification" value equals "0". Null or any other value still posts.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(getActivity(), new
                OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(final InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();

                        String oldToken = FileStore.readFile("firebase_id");

                        if(!Objects.equals(oldToken, newToken)) {
                            final String token = newToken;
                            FileStore.writeFileAsync("firebase_id", token);

                            FileStore.getExecutor().submit(new Runnable() {
                                @Override
                                public void run() {
                                    String status = FileStore.readFile("notification");

                                    if (!Objects.equals(status, "0")) {
                                        Map<String, String> params = new HashMap<>();
                                        params.put("token", token);

                                        RequestHelper.postRequest(params, "apiin/cx");
                                    }
                                }
                            });
                        }
                    }
                });

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.controller_inside, container, false);

        this.tabLayout = root.findViewById(R.id.tab);

        this.defaultColor =  getResources().getColor(R.color.text_main, null);
        this.activeColor = getResources().getColor(R.color.nav_active, null);

        // The order of these entries fixes the pager positions, with Gallery at 0 and Me at 5.
        this.tabs = new ArrayList<>();

        this.tabs.add(new oTab("Gallery", R.drawable.ic_gallery_idle, R.drawable.ic_gallery_active, 0, R.layout.tab_gallery));
        this.tabs.add(new oTab("Favs", R.drawable.ic_favs_idle, R.drawable.ic_favs_active, R.drawable.ic_favs_idle_notifcation, R.layout.tab_favs));
        this.tabs.add(new oTab("Message", R.drawable.ic_mail_idle, R.drawable.ic_mail_active, R.drawable.ic_mail_idle_notification, R.layout.tab_msg));
        this.tabs.add(new oTab("Search", R.drawable.ic_search_idle, R.drawable.ic_search_active, 0, R.layout.tab_search));
        this.tabs.add(new oTab("Chat", R.drawable.ic_chat_idle, R.drawable.ic_chat_active, R.drawable.ic_chat_idle_notification, R.layout.tab_chat));
        this.tabs.add(new oTab("Me", R.drawable.ic_me_idle, R.drawable.ic_me_active, 0, R.layout.tab_me));

        // Each label starts with its idle icon and the default text color, which is what selectTab
        // treats as unselected.
        for (int i = 0; i < tabs.size(); i++) {
            oTab tab = this.tabs.get(i);
            TextView itemView = (TextView) inflater.inflate(R.layout.template_tab_item_bottom, this.tabLayout, false);

            if (!TextUtils.isEmpty(tab.Tab_Name)) {
                itemView.setText(tab.Tab_Name);
            }

            if (tab.Default_DrawID != 0) {
                tab.Default_Drawable = getResources().getDrawable(tab.Default_DrawID, null);
                itemView.setCompoundDrawablesWithIntrinsicBounds(null, tab.Default_Drawable, null, null);
            }

            this.tabLayout.addView(itemView);

            // Finds the tab by comparing label text with Tab_Name, so tab names need to be unique
            // and match the label text. Taps on an already active label are ignored.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textView = (TextView) v;
                    String name = textView.getText().toString();

                    for (int i = 0; i < tabs.size(); i++) {
                        oTab tab = tabs.get(i);

                        if (Objects.equals(tab.Tab_Name, name)) {
                            if (textView.getCurrentTextColor()== defaultColor) {
                                selectTab(i);
                            }
                        }
                    }
                }
            });
        }

        TabsController.pager = root.findViewById(R.id.pager);
        TabsController.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The offscreen limit equals the tab count, so the pager keeps all six pages rather than
        // destroying distant ones.
        TabsController.pager.setOffscreenPageLimit(tabs.size());

        // A reply of "true", in any case, sets adsReady and hides the banner if the view exists.
        // An error only clears the flag and does not show the banner.
        RequestHelper.addRequest(new ApiRequest("apiin/dw", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                exApplication.adsReady = response.toLowerCase().equals("true") ? true : false;
                if (exApplication.adsReady && getView() != null)
                    getView().findViewById(R.id.adBanner).setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                exApplication.adsReady = false;
            }
        }));

        return root;
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        // A view built again (as after a rotation) is set up anew in onChangeEnded.
        rootView = null;
        // Clears the static pager only if it belongs to this view, so a pager created by a newer
        // instance is kept.
        if (pager == view.findViewById(R.id.pager)) pager = null;
    }
}
