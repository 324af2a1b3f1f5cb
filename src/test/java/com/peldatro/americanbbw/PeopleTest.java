/*
 * Robolectric UI tests for seeing other users: the profile screen, username and advanced search,
 * the two like lists, gallery icons, reports and contact messages, plus the GeoOptions mapping
 * tables. Most tests first build server data with the base-class helpers (signup, post, server),
 * then call loginAs. They then drive the app by clicking views and use waitFor for anything loaded
 * asynchronously. The private helpers work on the view tree: open reaches a page through the
 * bottom bar and its sub-tabs, first and names read what a page or list holds, and row, drag,
 * longPressYes and choose act on list rows and spinners the way a user would.
 */
package com.peldatro.americanbbw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatro.americanbbw.controllers.ComposeController;
import com.peldatro.americanbbw.controllers.PhotoDetailController;
import com.peldatro.americanbbw.controllers.ReportController;
import com.peldatro.americanbbw.controllers.TabsController;
import com.peldatro.americanbbw.controllers.UserController;
import com.peldatro.americanbbw.adapters.SpinnerAdapter;
import com.peldatro.americanbbw.interfaces.UserSession;
import com.peldatro.americanbbw.objects.oGeo;
import com.peldatro.americanbbw.objects.oLiker;
import com.peldatro.americanbbw.objects.oSimpProfile;
import com.peldatro.americanbbw.tabs.tabFavLiked;
import com.peldatro.americanbbw.tabs.tabFavLiker;
import com.peldatro.americanbbw.tabs.tabGallery;
import com.peldatro.americanbbw.tabs.tabSearchAdvanced;
import com.peldatro.americanbbw.tabs.tabSearchUsername;
import com.peldatro.americanbbw.templates.tGalleryItem;
import com.peldatro.americanbbw.templates.tSimpProfile;
import com.peldatro.americanbbw.util.GeoOptions;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.widgets.TabsView;
import com.peldatro.americanbbw.widgets.exEditComp;
import com.peldatro.americanbbw.widgets.exSpinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class PeopleTest extends AppTestBase {
    /**
     * Image bytes uploaded as photos and icons by several tests. The icon test relies on them
     * decoding into a bitmap drawable.
     */
    static final byte[] WEBP = Base64.getDecoder().decode("UklGRhoAAABXRUJQVlA4TA0AAAAvAAAAEAcQERGIiP4HAA==");

    /** Taps a tab of the bottom bar, then one of the sub-tabs on that page, and returns the page. */
    private <T extends View> T open(int tab, int subTab, Class<T> page) {
        ((ViewGroup) find(R.id.tab)).getChildAt(tab).performClick();
        // Idling lets the pager attach the chosen page before the tree is searched for it.
        idle();
        // The page must sit two levels below a TabsView whose first child is the strip of sub-tab
        // titles. Clicking the subTab-th title switches what the page shows.
        T view = first(top().getView(), page);
        ((ViewGroup) ((TabsView) view.getParent().getParent()).getChildAt(0)).getChildAt(subTab).performClick();
        idle();
        return view;
    }

    /** The first view of the type in the tree, and with a user: the row of that user. */
    @SuppressWarnings("unchecked")
    private static <T> T first(View v, Class<T> type, String user) {
        // Depth-first, pre-order search. A match must be of the type and, when user is given, a
        // UserSession whose username equals it exactly. With a user given, a matching view that is
        // not a UserSession makes the cast throw ClassCastException.
        if (type.isInstance(v) && (user == null || user.equals(((UserSession) v).getUsername()))) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type, user);
                if (t != null) return t;
            }
        // Null means nothing in this subtree matched, so the caller goes on to the next sibling.
        return null;
    }

    /**
     * Reads usernames in adapter order and handles both item kinds the lists hold. Any other item,
     * including null header or footer data, fails both instanceof checks and is skipped. That is
     * why header and footer rows never appear as names.
     */
    private static List<String> names(ListView list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof oSimpProfile)
                l.add(((oSimpProfile) list.getAdapter().getItem(i)).mUsername);
            else if (list.getAdapter().getItem(i) instanceof oLiker)
                l.add(((oLiker) list.getAdapter().getItem(i)).mUsername);
        return l;
    }

    /** A finger drag on the list: up (toY < fromY) at its end, or down at its top. */
    private static void drag(ListView list, float fromY, float toY) {
        // Both events share down time t, and the up event is stamped 100 ms later with no move
        // events between. The list therefore sees one gesture at x 50 from fromY to toY, and idle
        // then runs whatever load that gesture started.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
        idle();
    }

    /** Scrolls the list to the user's row and returns it. */
    private static tSimpProfile row(ListView list, String name) {
        // The adapter position is the header count plus the user's index in names. For example,
        // one header and a user at index 2 give position 3. The name must be listed, because
        // indexOf returns -1 otherwise.
        int pos = list.getHeaderViewsCount() + names(list).indexOf(name);
        list.setSelection(pos);
        idle();
        // ListView only holds children for visible rows, so the child index is the position minus
        // the first visible position once setSelection has brought the row into view.
        return (tSimpProfile) list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static void longPressYes(ListView list, String name) {
        View row = row(list, name);
        int pos = list.getPositionForView(row);
        // Calls the list's long-click listener directly, passing the position as the id too,
        // instead of simulating a press. The listener must show its dialog before the next line
        // reads the latest one.
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Picks the first entry whose SpinnerAdapter text equals the label. Index 0 is never chosen,
     * even when its text matches. If no other entry matches, it throws an AssertionError carrying
     * the label.
     */
    private static void choose(exSpinner spinner, String label) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (label.equals(((SpinnerAdapter) spinner.getAdapter()).getItemText(i)) && i > 0) {
                spinner.setSelection(i);
                idle();
                return;
            }
        throw new AssertionError(label);
    }

    // Another user's profile.
    @Test
    public void profileShowsLabelsPhotosAndTogglesTheHeart() throws Exception {
        String target = signup("ppl_target1");
        signup("ppl_viewer1");
        // Gives the target a field text that the profile must later show; the assertion below
        // waits for it.
        post(target, "apiin/aj", "appearance", "Tall and kind");
        // One photo with true and one with false. The thumb_public and thumb_private strips are
        // each expected to hold exactly one.
        server.addPhoto("ppl_target1", true, WEBP, "sunset");
        server.addPhoto("ppl_target1", false, WEBP, "");
        loginAs("ppl_viewer1");
        // The thread count is taken before opening the profile so that the check after loading
        // shows no extra queue threads were started.
        long threads = AccountTest.queueThreads();
        Navigator.openProfile("ppl_target1");
        assertTrue(waitFor(() -> top() instanceof UserController && shows(top().getView(), "Tall and kind")));
        // the profile and its photos load through the app's one request queue
        assertEquals(threads, AccountTest.queueThreads());
        View root = top().getView();
        // Conductor rebuilds a controller through its Bundle constructor from the args it kept.
        var copy = new UserController(top().getArgs());
        // The rebuilt copy is pushed over the original and must load the same profile on its own.
        // Back then pops it, and the original's root is checked below.
        MainActivity.getRouter().pushController(com.bluelinelabs.conductor.RouterTransaction.with(copy));
        assertTrue(waitFor(() -> top() == copy && shows(copy.getView(), "Tall and kind")));
        activity.get().onBackPressed();
        // The username appears with a capitalized first letter, next to the other profile labels.
        for (String s : new String[]{"Ppl_target1", "30", "Single", "Female", "Straight", "Los Angeles", "California"})
            assertTrue(s, shows(root, s));
        assertTrue(waitFor(() -> ((ViewGroup) find(R.id.thumb_public)).getChildCount() == 1
                && ((ViewGroup) find(R.id.thumb_private)).getChildCount() == 1));
        // The private-photo count label reads "(1)" for the single private photo.
        assertEquals("(1)", ((TextView) find(R.id.pvt_photo_count)).getText().toString());

        // The first click adds the viewer to the target's apiin/cb answer and turns the heart red.
        // The second click removes the viewer again.
        find(R.id.btn_like).performClick();
        assertTrue(waitFor(() -> post(target, "apiin/cb").contains("ppl_viewer1")));
        assertEquals(R.drawable.ic_heart_red, shadowOf(((ImageView) find(R.id.btn_like)).getDrawable()).getCreatedFromResId());
        find(R.id.btn_like).performClick();
        assertTrue(waitFor(() -> !post(target, "apiin/cb").contains("ppl_viewer1")));

        ((ViewGroup) find(R.id.thumb_public)).getChildAt(0).performClick();
        assertTrue(waitFor(() -> top() instanceof PhotoDetailController));
        activity.get().onBackPressed();
        assertTrue(waitFor(() -> top() instanceof UserController));
        find(R.id.btn_message).performClick();
        assertTrue(waitFor(() -> top() instanceof ComposeController));
    }

    @Test
    public void unknownProfileGoesBack() throws Exception {
        signup("ppl_viewer2");
        loginAs("ppl_viewer2");
        Navigator.openProfile("ppl_nobody_22");
        // Checked without waiting: the profile controller is pushed at once. Only after its load
        // fails does the app return to the tabs and show the "does not exist" message.
        assertTrue(top() instanceof UserController);
        assertTrue(waitFor(() -> top() instanceof TabsController
                && shows(activity.get().getWindow().getDecorView(), "The profile of Ppl_nobody_22 does not exist")));

        // A first profile call that fails (the backend answers unknown paths with 404) can be retried.
        signup("ppl_retry2");
        String base = exApplication.baseUrl;
        // The base URL gets an extra path segment so the first profile request fails. The wait
        // below ends once the loader has left the box. The URL is restored before reload, so the
        // retry succeeds.
        exApplication.baseUrl = base + "x/";
        Navigator.openProfile("ppl_retry2");
        assertTrue(waitFor(() -> !(((ViewGroup) find(R.id.box)).getChildAt(0) instanceof com.peldatro.americanbbw.widgets.exLoader)));
        exApplication.baseUrl = base;
        find(R.id.btn_reload).performClick();
        assertTrue(waitFor(() -> shows(top().getView(), "Los Angeles")));
    }

    // Search by username.
    @Test
    public void searchByNameListsProfilesAndOpensOne() throws Exception {
        // Status 6 is stored for findme_a. The row check below expects its status to be left out
        // of the info text.
        post(signup("ppl_findme_a"), "apiin/ac", "status", "6");
        signup("ppl_findme_b");
        signup("ppl_seeker");
        loginAs("ppl_seeker");
        ListView list = open(3, 1, tabSearchUsername.class);
        exEditComp name = list.findViewById(R.id.search_name);
        View button = list.findViewById(R.id.btn);

        // A two-letter name is refused on the spot with the username hint, so the check needs no
        // wait.
        name.setText("ab");
        button.performClick();
        assertTrue(shows(list, activity.get().getString(R.string.hint_username)));
        name.setText("ppl_none_here");
        button.performClick();
        // A search with no match adds one footer to the list.
        assertTrue(waitFor(() -> list.getFooterViewsCount() == 1));
        // Surrounding spaces and mixed case still find exactly ppl_findme_a. The footer from the
        // empty search is then gone.
        name.setText(" PPL_Findme_A ");
        button.performClick();
        assertTrue(waitFor(() -> names(list).equals(List.of("ppl_findme_a"))));
        assertEquals(0, list.getFooterViewsCount());

        // The second radio button switches to the "like" search. In that mode the three letters
        // "ppl" are refused with the search_user_like message, while "findme_" lists both users in
        // order.
        list.findViewById(R.id.search_radioBtn2).performClick();
        name.setText("ppl");
        button.performClick();
        assertTrue(shows(list, activity.get().getString(R.string.search_user_like)));
        name.setText("findme_");
        button.performClick();
        assertTrue(waitFor(() -> names(list).equals(List.of("ppl_findme_a", "ppl_findme_b"))));

        // Rows: status/age/gender/sexuality, a status saying "prefer" left out; then county, state.
        assertEquals("30/Female/Straight", ((TextView) row(list, "ppl_findme_a").findViewById(R.id.user_info)).getText().toString());
        View row = row(list, "ppl_findme_b");
        assertEquals("Single/30/Female/Straight", ((TextView) row.findViewById(R.id.user_info)).getText().toString());
        assertEquals("Los Angeles, California", ((TextView) row.findViewById(R.id.user_location)).getText().toString());
        // A row click opens that user's profile.
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue(waitFor(() -> top() instanceof UserController && shows(top().getView(), "Ppl_findme_b")));
    }

    // Advanced search: labels go out as the app's codes, "no preference" leaves a field open.
    @Test
    public void advancedSearchFiltersByTheChosenOptions() throws Exception {
        String male = signup("ppl_adv_male");
        // Gender code 0 makes this user male, so the Female filter excludes them.
        post(male, "apiin/ad", "gender", "0");
        String texan = signup("ppl_adv_texan");
        // Moves this user to another state and county pair, so the California and Los Angeles
        // filter excludes them. The icon set next lets them pass the photo filter later.
        post(texan, "apiin/ai", "state", "1", "city", "4");
        server.setIcon("ppl_adv_texan", WEBP);
        signup("ppl_adv_match");
        signup("ppl_adv_seek");
        loginAs("ppl_adv_seek");
        ListView list = open(3, 0, tabSearchAdvanced.class);
        choose(list.findViewById(R.id.search_age_from), "29");
        choose(list.findViewById(R.id.search_age_to), "30");
        choose(list.findViewById(R.id.search_gender), "Female");
        choose(list.findViewById(R.id.search_sexualiy), "Straight");
        choose(list.findViewById(R.id.search_type), "Single");
        choose(list.findViewById(R.id.search_state), "California");
        choose(list.findViewById(R.id.search_city), "Los Angeles");
        list.findViewById(R.id.btn).performClick();
        assertTrue(waitFor(() -> names(list).contains("ppl_adv_match")));
        assertFalse(names(list).contains("ppl_adv_male"));
        assertFalse(names(list).contains("ppl_adv_texan"));

        // Setting the state to "no preference" lifts the location filter, while the photo checkbox
        // now requires a picture. As a result, the texan with an icon is listed and ppl_adv_match,
        // which has none, is not.
        choose(list.findViewById(R.id.search_state), "no preference");
        ((CheckBox) list.findViewById(R.id.search_photo)).setChecked(true);
        list.findViewById(R.id.btn).performClick();
        assertTrue(waitFor(() -> names(list).contains("ppl_adv_texan")));
        assertFalse(names(list).contains("ppl_adv_match"));

        // The oldest "from" age leaves no "to" age to offer, and the empty spinner still shows.
        choose(list.findViewById(R.id.search_age_from), "80");
        // The age-to spinner is left with a single empty entry as its selection.
        assertEquals("", ((exSpinner) list.findViewById(R.id.search_age_to)).getSelectedItem());
    }

    // Who I like, newest first, paged by 20; long press and YES removes one.
    @Test
    public void whoILikeListsPagesAndRemoves() throws Exception {
        String me = signup("ppl_fan4");
        // Likes 21 users, _00 to _20, in order, so _20 is the newest and the first page of 20
        // leaves out _00.
        for (int i = 0; i <= 20; i++) {
            signup(String.format("ppl_l4_%02d", i));
            post(me, "apiin/bu", "name", String.format("ppl_l4_%02d", i));
        }
        loginAs("ppl_fan4");
        ListView list = open(1, 1, tabFavLiked.class);
        assertTrue(waitFor(() -> names(list).size() == 20));
        assertEquals("ppl_l4_20", names(list).get(0));
        // Scrolls to the last row and drags upward to load the next, older page, which brings in
        // _00 as row 21.
        list.setSelection(list.getCount() - 1);
        idle();
        drag(list, 400, 100);
        assertTrue(waitFor(() -> names(list).size() == 21));
        assertEquals("ppl_l4_00", names(list).get(20));

        longPressYes(list, "ppl_l4_20");
        // The row is gone from the list at once. The server list follows asynchronously, so only
        // that check waits.
        assertFalse(names(list).contains("ppl_l4_20"));
        assertTrue(waitFor(() -> !post(me, "apiin/by").contains("ppl_l4_20")));
    }

    // Who likes me, older and newer pages, the wait between newer fetches, removal.
    @Test
    public void whoLikesMeListsOlderAndNewerAndRemoves() throws Exception {
        String star = signup("ppl_star5");
        for (int i = 0; i <= 20; i++) post(signup(String.format("ppl_k5_%02d", i)), "apiin/bu", "name", "ppl_star5");
        loginAs("ppl_star5");
        // Counted before the list loads, so the check after loading shows the page came through
        // the existing queue threads.
        long threads = AccountTest.queueThreads();
        ListView list = open(1, 0, tabFavLiker.class);
        assertTrue(waitFor(() -> names(list).size() == 20));
        assertEquals(threads, AccountTest.queueThreads());
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals("ppl_k5_20", names(list).get(0));
        list.setSelection(list.getCount() - 1);
        idle();
        drag(list, 400, 100);
        assertTrue(waitFor(() -> names(list).size() == 21));
        assertEquals("ppl_k5_00", names(list).get(20));

        // A new liker is added after the list has loaded. A downward drag at the top then fetches
        // newer records and puts them first.
        post(signup("ppl_k5_new"), "apiin/bu", "name", "ppl_star5");
        list.setSelection(0);
        idle();
        drag(list, 100, 400);
        assertTrue(waitFor(() -> names(list).size() == 22));
        assertEquals("ppl_k5_new", names(list).get(0));
        list.setSelection(0);
        idle();
        // A second pull right after the first is refused, and the toast shows without any wait.
        drag(list, 100, 400);
        assertEquals("Please wait for awhile before try getting new records again.", ShadowToast.getTextOfLatestToast());

        longPressYes(list, "ppl_k5_new");
        assertFalse(names(list).contains("ppl_k5_new"));
        assertTrue(waitFor(() -> !post(star, "apiin/cb").contains("ppl_k5_new")));
    }

    // Rows of users not known yet get their short profile from apiin/dj once scrolling stops.
    @Test
    public void profileIconsFillInUnknownUsers() throws Exception {
        signup("ppl_icon_yes");
        server.setIcon("ppl_icon_yes", WEBP);
        server.addPhoto("ppl_icon_yes", true, WEBP, "");
        post(signup("ppl_icon_man"), "apiin/ad", "gender", "0");
        server.addPhoto("ppl_icon_man", true, WEBP, "");
        signup("ppl_icon_see");
        loginAs("ppl_icon_see");
        // Right after login, the gallery shows the man with no icon, and his row uses the ic_male
        // drawable.
        assertTrue(waitFor(() -> icon("ppl_icon_man") != null
                && shadowOf(icon("ppl_icon_man").getDrawable()).getCreatedFromResId() == R.drawable.ic_male));
        ListView gallery = first(top().getView(), tabGallery.class);
        // Scrolling one row past the headers brings the icon user's row into view. The loaded icon
        // then shows as a BitmapDrawable.
        gallery.setSelection(gallery.getHeaderViewsCount() + 1);
        assertTrue(waitFor(() -> icon("ppl_icon_yes") != null && icon("ppl_icon_yes").getDrawable() instanceof BitmapDrawable));
    }

    /**
     * Returns null while the user's row is not in the view tree, so waitFor keeps polling.
     */
    private static ImageView icon(String user) {
        tGalleryItem row = first(top().getView(), tGalleryItem.class, user);
        return row == null ? null : row.findViewById(R.id.user_icon);
    }

    // Report a user from the profile; contact us from the settings.
    @Test
    public void reportAndContactUsAreSaved() throws Exception {
        signup("ppl_spammer7");
        signup("ppl_reporter7");
        loginAs("ppl_reporter7");
        Navigator.openProfile("ppl_spammer7");
        assertTrue(waitFor(() -> shows(top().getView(), "Female")));
        // The report screen is also rebuilt from its kept args, checked the same way as the
        // profile copy, and popped again.
        find(R.id.btn_report).performClick();
        assertTrue(waitFor(() -> top() instanceof ReportController && shows(top().getView(), "Report Ppl_spammer7")));
        var copy = new ReportController(top().getArgs());
        MainActivity.getRouter().pushController(com.bluelinelabs.conductor.RouterTransaction.with(copy));
        assertTrue(waitFor(() -> top() == copy && shows(copy.getView(), "Report Ppl_spammer7")));
        activity.get().onBackPressed();
        exEditComp text = find(R.id.edittext);
        // A short text, even with its padding, is refused with tip_short_words before anything is
        // sent, so the check needs no wait.
        text.setText("  too short  ");
        find(R.id.btn).performClick();
        assertTrue(shows(top().getView(), activity.get().getString(R.string.tip_short_words)));
        text.setText("Sends the same advert to everyone");
        find(R.id.btn).performClick();
        assertTrue(waitFor(() -> shows(top().getView(), "Thanks for reporting!")));
        // After a successful report, the text field is disabled.
        assertFalse(text.isEnabled());

        // Two back presses leave the report screen and then the profile, which lands on the tabs.
        activity.get().onBackPressed();
        activity.get().onBackPressed();
        assertTrue(waitFor(() -> top() instanceof TabsController));
        ((ViewGroup) find(R.id.tab)).getChildAt(5).performClick();
        idle();
        find(R.id.btn_setting).performClick();
        assertTrue(waitFor(() -> top().getView() != null && top().getView().findViewById(R.id.action_feedback) != null));
        find(R.id.action_feedback).performClick();
        assertTrue(waitFor(() -> top() instanceof ReportController && shows(top().getView(), "Contact Us")));
        ((exEditComp) find(R.id.edittext)).setText("Please add a dark theme to the app");
        find(R.id.btn).performClick();
        assertTrue(waitFor(() -> shows(top().getView(), "Thanks for contacting us!")));
    }

    // The geo list and option arrays: labels to the codes the server stores, and codes back to labels.
    @Test
    public void geoOptionsMapIndicesAndLabels() {
        // County codes depend on the state: Orange is 14 under Florida but 2 under California. "no
        // preference" for both state and county gives empty codes.
        oGeo geo = GeoOptions.toGeoIndices("Florida", "Orange");
        assertEquals("3", geo.State);
        assertEquals("14", geo.County);
        assertEquals("2", GeoOptions.toGeoIndices("California", "Orange").County);
        geo = GeoOptions.toGeoIndices("no preference", "no preference");
        assertEquals("", geo.State + geo.County);

        // A county code alone is enough to recover both its county and its state.
        geo = GeoOptions.parseGeoIndex("14");
        assertEquals("Orange", geo.County);
        assertEquals("Florida", geo.State);
        // Out-of-range, negative, non-numeric and null codes all give empty text from both
        // parseGeoIndex and formatGeo.
        for (String bad : new String[]{"20", "-1", "x", null})
            assertEquals("", GeoOptions.parseGeoIndex(bad).State + GeoOptions.formatGeo(bad));
        // formatGeo joins the county and state as "County, State".
        assertEquals("Queens, New York", GeoOptions.formatGeo("9"));
        assertEquals(List.of("Miami-Dade", "Broward", "Orange", "Hillsborough"), GeoOptions.getCountyNames("Florida"));

        // The found index comes back as a string, with "-1" for a label not in the array.
        assertEquals("1", GeoOptions.findIndexInArray(R.array.option_gender, "Female"));
        assertEquals("-1", GeoOptions.findIndexInArray(R.array.option_gender, "Gender"));
        assertEquals("Divorced", GeoOptions.getOptionLabel("1", R.array.option_status));
        // "01" gives an empty label just as "-1" does, even though "1" maps to Divorced.
        assertEquals("", GeoOptions.getOptionLabel("01", R.array.option_status));
        assertEquals("", GeoOptions.getOptionLabel("-1", R.array.option_status));
        assertEquals("Transgender", GeoOptions.getOptionLabelFromList("2", GeoOptions.getGenderOptions()));
        assertEquals("", GeoOptions.getOptionLabelFromList("", GeoOptions.getGenderOptions()));
    }
}
