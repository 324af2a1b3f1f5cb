/*
 * Drives the app's gallery screens under Robolectric against the server the base class starts.
 * Each test signs users up and adds photos through direct HTTP posts, logs the app in with a
 * remembered login, clicks views, then waits until the UI and the server agree. Helpers find a
 * gallery card by photo id, open a photo's detail through the owner's profile, drag a list's
 * bottom edge to page, and read counts back as a separate reader user whose cookie is kept in a
 * static field. The server lasts across the tests of the class, and each test uses user names of
 * its own.
 */
package com.peldatro.americanbbw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatro.americanbbw.controllers.PhotoCommentsController;
import com.peldatro.americanbbw.controllers.PhotoDetailController;
import com.peldatro.americanbbw.controllers.PhotoLikersController;
import com.peldatro.americanbbw.controllers.PhotoZoomController;
import com.peldatro.americanbbw.controllers.TabsController;
import com.peldatro.americanbbw.controllers.UserController;
import com.peldatro.americanbbw.tabs.tabGallery;
import com.peldatro.americanbbw.templates.tGalleryItem;
import com.peldatro.americanbbw.templates.tSimpProfile;
import com.peldatro.americanbbw.templates.tThumbnail;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.DrawableCache;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** Gallery, photo likes, detail, comments, likers and zoom, against the stand-in backend. */
public class GalleryTest extends AppTestBase {

    /**
     * A 4x4 red PNG. loaded() recognizes a downloaded photo by that 4-pixel width, which tells it
     * apart from any drawable of another size.
     */
    static byte[] png() {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Adds public photos "pic 1".."pic n" of the owner, oldest first, and returns their ids (index 1..n). */
    static int[] photos(String owner, int n) {
        // One encoded image serves every photo of the call. The array has n+1 slots so that ids[i]
        // belongs to "pic i" and slot 0 stays 0; n=2 gives {0, id1, id2}.
        byte[] img = png();
        int[] ids = new int[n + 1];
        for (int i = 1; i <= n; i++) ids[i] = server.addPhoto(owner, true, img, "pic " + i);
        return ids;
    }

    /**
     * The wait needs a gallery instance other than the one captured before login, because
     * getInstance is static and a tab left from an earlier test would otherwise pass at once. A
     * count above zero means the first page has arrived.
     */
    void loginToGallery(String user) {
        tabGallery earlier = tabGallery.getInstance();
        startRemembered(user, "secret1");
        assertTrue(waitFor(() -> top() instanceof TabsController && tabGallery.getInstance() != earlier
                && tabGallery.getInstance().getAdapter().getCount() > 0));
    }

    /** The gallery card of the photo, scrolled into view. */
    static tGalleryItem card(int fid) {
        // The first pass selects the matching row, adding the header count because setSelection
        // counts headers and the adapter index does not. idle() then lets the list lay out. The
        // second pass searches only the existing child views, since a list inflates only the rows
        // on screen, and the method returns null when the card is not laid out.
        tabGallery g = tabGallery.getInstance();
        for (int i = 0; i < g.getAdapter().getCount(); i++)
            if (g.getAdapter().getGallery(i).mID == fid) g.setSelection(i + g.getHeaderViewsCount());
        idle();
        for (int c = 0; c < g.getChildCount(); c++)
            if (g.getChildAt(c) instanceof tGalleryItem && ((tGalleryItem) g.getChildAt(c)).getPhotoID() == fid)
                return (tGalleryItem) g.getChildAt(c);
        return null;
    }

    /** Scrolls to the end of the list and swipes up from its bottom edge. */
    static void pullBottom(exListView list) {
        // Jumping to the last row and letting layout run makes the last child the bottom row.
        list.setSelection(list.getCount() - 1);
        idle();
        // y sits 2 pixels above the last visible child's bottom, inside the list. The UP event 100
        // ms later and 200 pixels higher makes an upward drag from the bottom edge. No MOVE events
        // are sent.
        float y = list.getChildAt(list.getChildCount() - 1).getBottom() - 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, y - 200, 0));
    }

    /**
     * The cast requires the id to name an ImageView; any other view type throws
     * ClassCastException.
     */
    static Drawable icon(View root, int id) {
        return ((ImageView) root.findViewById(id)).getDrawable();
    }

    /**
     * True only once a bitmap 4 pixels wide, the png() size, is set, meaning the photo fetched
     * from the server has been decoded and shown.
     */
    static boolean loaded(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 4;
    }

    /**
     * Session cookie of "galreader1". It is set by the first read() and reused afterwards, for the
     * rest of this class's tests.
     */
    private static String reader;

    /** What another user reads from the server while the app runs. */
    static String read(String path, String... keyValues) {
        // The first call signs the reader up, posts its name and password to "apiout/aa", and
        // keeps lastCookie from that response as its session. Checked exceptions are wrapped, so
        // read() can run inside waitFor lambdas.
        try {
            if (reader == null) {
                signup("galreader1");
                post(null, "apiout/aa", "name", "galreader1", "psd", "secret1");
                reader = lastCookie;
            }
            return post(reader, path, keyValues);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A count ("lCo" or "cCo") of the owner's public photo as another user sees it. */
    static int serverCount(String owner, int fid, String key) {
        // Parses the reply as a JSON array and matches "fID". It returns -1 when the photo is
        // absent, which keeps a waitFor polling instead of failing. For example,
        // serverCount(owner, id, "lCo") == 1 holds once an element reads {"fID": id, "lCo": 1,
        // ...}.
        try {
            JSONArray a = new JSONArray(read("apiin/co", "name", owner));
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).getInt("fID") == fid) return a.getJSONObject(i).getInt(key);
            return -1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Gallery card username, then the owner's profile, then the thumbnail of the photo. */
    static PhotoDetailController openDetail(int fid) {
        // The first wait needs both the profile on top and the thumbnail present, because the
        // thumbnails fill in after the profile's view exists. The second wait needs the detail's
        // image to be loaded.
        card(fid).findViewById(R.id.username).performClick();
        assertTrue(waitFor(() -> top() instanceof UserController && thumb(fid) != null));
        thumb(fid).performClick();
        assertTrue(waitFor(() -> top() instanceof PhotoDetailController && loaded(find(R.id.photo))));
        return (PhotoDetailController) top();
    }

    /**
     * find() searches the top controller's view, so grid is null when that view lacks
     * R.id.thumb_public. The loop condition then returns null instead of throwing. The id is
     * compared as a string against getImageID().
     */
    static tThumbnail thumb(int fid) {
        ViewGroup grid = find(R.id.thumb_public);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++)
            if (grid.getChildAt(i) instanceof tThumbnail && String.valueOf(fid).equals(((tThumbnail) grid.getChildAt(i)).getImageID()))
                return (tThumbnail) grid.getChildAt(i);
        return null;
    }

    /**
     * Eleven photos are one more than the first page of 10, so the gallery opens with ids[11] down
     * to ids[2], newest first.
     */
    @Test
    public void galleryShowsNewestPhotosFirstAndPullLoadsOlder() throws Exception {
        String owner = signup("galowner1");
        String viewer = signup("galviewer1");
        int[] ids = photos("galowner1", 11);
        // The assertions below read these two calls as the newest photo's one like and one
        // comment, with the viewer's call making its like icon the filled one.
        post(viewer, "apiin/bb", "id", "" + ids[11]);
        post(owner, "apiin/bp", "id", "" + ids[11], "desc", "first comment");
        loginToGallery("galviewer1");
        tabGallery g = tabGallery.getInstance();
        assertEquals(10, g.getAdapter().getCount());
        // With no header rows, the adapter index equals the list position.
        assertEquals(0, g.getHeaderViewsCount());
        tGalleryItem newest = card(ids[11]);
        assertTrue(shows(newest, "Galowner1") && shows(newest, "pic 11"));
        assertEquals("1", text(newest, R.id.likes));
        assertEquals("1", text(newest, R.id.comments));
        // assertSame relies on DrawableCache returning the same Drawable object for a resource, so
        // object identity shows which icon is set.
        assertSame(DrawableCache.getDrawable2(R.drawable.ic_like_yes), icon(newest, R.id.thumb));
        assertTrue(waitFor(() -> loaded(card(ids[11]).findViewById(R.id.photo))));
        assertSame(DrawableCache.getDrawable2(R.drawable.ic_like_no_black), icon(card(ids[10]), R.id.thumb));
        // Liked ids are checked with their quotes, so an id of 1 is not matched inside "11".
        assertTrue(waitFor(() -> FileStore.readFile("like_list").contains("\"" + ids[11] + "\"")));

        // the user looks at the page a while, then pulls at its bottom: the older page comes in
        // below and the list stays where the user is
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Index 10, the first item of the next page, must be ids[1], the one photo left off the
        // first page. A first visible position past 5 shows the list did not jump back to the top.
        pullBottom(g);
        assertTrue(waitFor(() -> g.getAdapter().getCount() > 10));
        assertEquals(ids[1], g.getAdapter().getGallery(10).mID);
        assertTrue(g.getFirstVisiblePosition() > 5);
    }

    /**
     * ids[2] starts out liked. Tapping ids[1] takes its count from 0 to 1, and tapping ids[2]
     * takes its count from 1 to 0. The UI changes at once, while the server is polled.
     */
    @Test
    public void likeAndUnlikeFromCardsChangeCountAndServer() throws Exception {
        String viewer = signup("galviewer2");
        signup("galowner2");
        int[] ids = photos("galowner2", 2);
        post(viewer, "apiin/bb", "id", "" + ids[2]);
        loginToGallery("galviewer2");

        tGalleryItem a = card(ids[1]);
        a.findViewById(R.id.thumb).performClick();
        assertEquals("1", text(a, R.id.likes));
        assertSame(DrawableCache.getDrawable2(R.drawable.ic_like_yes), icon(a, R.id.thumb));
        tGalleryItem b = card(ids[2]);
        b.findViewById(R.id.thumb).performClick();
        assertEquals("0", text(b, R.id.likes));
        assertSame(DrawableCache.getDrawable2(R.drawable.ic_like_no_black), icon(b, R.id.thumb));
        assertTrue(waitFor(() -> serverCount("galowner2", ids[1], "lCo") == 1 && serverCount("galowner2", ids[2], "lCo") == 0));
    }

    @Test
    public void detailOpensFromProfileWithImageAndLikesReachGallery() throws Exception {
        signup("galviewer3");
        signup("galowner3");
        int[] ids = photos("galowner3", 2);
        loginToGallery("galviewer3");
        openDetail(ids[1]);
        assertTrue(shows(top().getView(), "pic 1"));
        // another user's photo offers no deletion on a long press
        assertFalse(find(R.id.photo).performLongClick());

        find(R.id.icon_like).performClick();
        assertEquals("1", text(top().getView(), R.id.txt_like));
        assertSame(DrawableCache.getDrawable2(R.drawable.ic_like_yes), icon(top().getView(), R.id.icon_like));
        assertTrue(waitFor(() -> serverCount("galowner3", ids[1], "lCo") == 1));
        // Index 1 is ids[1], because newest-first order puts ids[2] at index 0.
        assertEquals(1, tabGallery.getInstance().getAdapter().getGallery(1).mLikers);
        assertTrue(tabGallery.getInstance().isLiked("" + ids[1]));

        find(R.id.icon_like).performClick();
        assertEquals("0", text(top().getView(), R.id.txt_like));
        assertTrue(waitFor(() -> serverCount("galowner3", ids[1], "lCo") == 0));
        assertFalse(tabGallery.getInstance().isLiked("" + ids[1]));
    }

    @Test
    public void ownPhotoDeletedFromDetailIsGoneFromGallery() throws Exception {
        signup("galowner4");
        int[] ids = photos("galowner4", 2);
        loginToGallery("galowner4");
        // The sixth child of the tab strip is tapped to reach the user's own profile, where the
        // photo thumbnails appear.
        TextView meTab = (TextView) ((ViewGroup) find(R.id.tab)).getChildAt(5);
        meTab.performClick();
        assertTrue(waitFor(() -> thumb(ids[2]) != null));
        thumb(ids[2]).performClick();
        assertTrue(waitFor(() -> top() instanceof PhotoDetailController && loaded(find(R.id.photo))));

        ((ViewGroup) ((ViewGroup) top().getView()).getChildAt(1)).getChildAt(2).performClick();
        // Confirms the deletion dialog through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The trailing comma in the checked text stops an id from matching a longer id that starts
        // with the same digits, so "fID":1, does not match "fID":12,.
        assertTrue(waitFor(() -> !read("apiin/aw").contains("\"fID\":" + ids[2] + ",")));
        assertTrue(read("apiin/aw").contains("\"fID\":" + ids[1] + ","));
        assertEquals(1, ((ViewGroup) find(R.id.thumb_container)).getChildCount());
        activity.get().onBackPressed();
        assertTrue(waitFor(() -> top() instanceof TabsController));
        assertTrue(thumb(ids[2]) == null && thumb(ids[1]) != null);
        // The public-photo count label is expected to read "(1)" once the profile shows again.
        assertEquals("(1)", text(top().getView(), R.id.public_photo_count));
    }

    /**
     * Twelve comments are two more than a page, so the rest of the list has to be loaded with a
     * pull.
     */
    @Test
    public void commentsPageAndPostingAddsToListAndDetailCount() throws Exception {
        String owner = signup("galowner5");
        signup("galviewer5");
        int[] ids = photos("galowner5", 1);
        for (int i = 1; i <= 12; i++) post(owner, "apiin/bp", "id", "" + ids[1], "desc", "comment " + i);
        loginToGallery("galviewer5");
        openDetail(ids[1]);
        assertEquals("12", text(top().getView(), R.id.txt_cmt));
        find(R.id.icon_cmt).performClick();
        assertTrue(waitFor(() -> top() instanceof PhotoCommentsController && ((exListView) find(R.id.listView)).getAdapter().getCount() >= 10));
        exListView list = find(R.id.listView);
        assertTrue(shows(list, "comment 12"));
        pullBottom(list);
        // Header and footer rows are subtracted, so only comment rows are counted.
        assertTrue(waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 12));

        // Resetting the static recentMessages list keeps messages from earlier tests from
        // triggering the repeated-message refusal that the last test exercises.
        setStatic(CommonUtils.class, "recentMessages", new ArrayList<String>());
        ((EditText) find(R.id.edittext)).setText("What a lovely photo");
        ((exButtonComp) find(R.id.btn)).performClick();
        assertTrue(waitFor(() -> list.getCount() > 0 && shows(list, "What a lovely photo")));
        assertEquals(13, serverCount("galowner5", ids[1], "cCo"));
        activity.get().onBackPressed();
        assertTrue(waitFor(() -> top() instanceof PhotoDetailController));
        assertEquals("13", text(top().getView(), R.id.txt_cmt));
        // Index 0 is the only photo in the gallery, and the new comment brings its count to 13.
        assertEquals(13, tabGallery.getInstance().getAdapter().getGallery(0).mCmts);
    }

    @Test
    public void likersPageAndTappingOneOpensProfile() throws Exception {
        signup("galowner6");
        int[] ids = photos("galowner6", 1);
        // Each liker's cookie from signup is used for its own call, giving ids[1] eleven likers,
        // from gallik101 to gallik111.
        for (int i = 1; i <= 11; i++) post(signup("gallik" + (100 + i)), "apiin/bb", "id", "" + ids[1]);
        signup("galviewer6");
        loginToGallery("galviewer6");
        card(ids[1]).findViewById(R.id.likes).performClick();
        assertTrue(waitFor(() -> top() instanceof PhotoLikersController && ((exListView) find(R.id.listView)).getCount() >= 10));
        // Recreated, as on rotation, the kept likers screen titles its new view and still pages.
        activity.recreate();
        // The wait requires the recreated view to show the "Likers" title.
        assertTrue(waitFor(() -> top() instanceof PhotoLikersController && shows(top().getView(), "Likers")));
        exListView list = find(R.id.listView);
        pullBottom(list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 11));
        list.setSelection(0);
        idle();
        // The first row is gallik111, the last user to like, so likers are listed newest first.
        tSimpProfile first = (tSimpProfile) list.getChildAt(0);
        assertEquals("gallik111", first.getUsername());
        list.performItemClick(first, 0, 0);
        assertTrue(waitFor(() -> top() instanceof UserController && shows(top().getView(), "Gallik111")));
    }

    @Test
    public void zoomShowsTheCardPhotoAndBackReturns() throws Exception {
        signup("galviewer7");
        signup("galowner7");
        int[] ids = photos("galowner7", 1);
        loginToGallery("galviewer7");
        assertTrue(waitFor(() -> loaded(card(ids[1]).findViewById(R.id.photo))));
        ImageView photo = card(ids[1]).findViewById(R.id.photo);
        photo.performClick();
        assertTrue(waitFor(() -> top() instanceof PhotoZoomController));
        // The zoom screen holds the very Drawable object the card had, not a second download.
        assertSame(photo.getDrawable(), icon(top().getView(), R.id.photo));
        find(R.id.icon_back).performClick();
        assertTrue(waitFor(() -> top() instanceof TabsController));
    }

    @Test
    public void secondCardLikeTapWithinTenSecondsIsRefused() throws Exception {
        signup("galviewer8");
        signup("galowner8");
        int[] ids = photos("galowner8", 1);
        loginToGallery("galviewer8");
        tGalleryItem c = card(ids[1]);
        c.findViewById(R.id.thumb).performClick();
        // Two taps in a row; the second falls within ten seconds of the first.
        c.findViewById(R.id.thumb).performClick();
        idle();
        // The whole window's view tree is searched, not just the controller's view. The like count
        // stays at 1.
        assertTrue(shows(activity.get().getWindow().getDecorView(), "Please wait for awhile"));
        assertEquals("1", text(c, R.id.likes));
        assertSame(DrawableCache.getDrawable2(R.drawable.ic_like_yes), icon(c, R.id.thumb));
        assertTrue(waitFor(() -> serverCount("galowner8", ids[1], "lCo") == 1));
    }

    @Test
    public void tooShortOrRepeatedCommentsAreRefused() throws Exception {
        signup("galviewer9");
        signup("galowner9");
        int[] ids = photos("galowner9", 1);
        loginToGallery("galviewer9");
        card(ids[1]).findViewById(R.id.comments_icon).performClick();
        // "No more results" shows that the empty comment list has finished loading before any text
        // is typed.
        assertTrue(waitFor(() -> top() instanceof PhotoCommentsController && shows(top().getView(), "No more results")));
        setStatic(CommonUtils.class, "recentMessages", new ArrayList<String>());
        exButtonComp send = find(R.id.btn);
        EditText input = find(R.id.edittext);
        // Whitespace around a single letter is refused with "Please enter words.", and the button
        // must not be left in its loading state.
        input.setText(" a ");
        send.performClick();
        assertTrue(waitFor(() -> shows(activity.get().getWindow().getDecorView(), "Please enter words.")));
        assertFalse(send.isLoading());

        input.setText("Such colours");
        send.performClick();
        // A sent comment clears the input, which is why the wait also checks for an empty field.
        assertTrue(waitFor(() -> serverCount("galowner9", ids[1], "cCo") == 1 && input.getText().length() == 0));
        input.setText("Such colours");
        send.performClick();
        // Sending the same text again is refused with the repeated-message string.
        assertTrue(waitFor(() -> shows(activity.get().getWindow().getDecorView(),
                activity.get().getString(R.string.error_repeated_similar_message))));
        // idle() runs any pending work so the server count can be confirmed to still be 1.
        idle();
        assertEquals(1, serverCount("galowner9", ids[1], "cCo"));
    }
}
