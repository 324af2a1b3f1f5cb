/*
 * Tests the Message tab and the conversation screen against the test server, covering the inbox
 * and sent lists, paging by pulls, conversations and deletion. They also cover sending with
 * photos, the ad gate that differs for upgraded users, refusals of short, repeated and over-long
 * messages, and CommonUtils.isRecentMessage. The helpers open a sub-tab, collect laid-out rows of
 * a given type, tap or long-press a row, and swipe a list. The server is filled through say and
 * post before loginAs, so the lists are loaded from it when the tab opens.
 */
package com.peldatro.americanbbw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.peldatro.americanbbw.controllers.ComposeController;
import com.peldatro.americanbbw.controllers.TabsController;
import com.peldatro.americanbbw.tabs.tabMsg;
import com.peldatro.americanbbw.tabs.tabMsgInbox;
import com.peldatro.americanbbw.tabs.tabMsgSent;
import com.peldatro.americanbbw.templates.tMessage;
import com.peldatro.americanbbw.templates.tMessagePvt;
import com.peldatro.americanbbw.templates.tThumbnail;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.widgets.exButtonComp;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A tall screen keeps every row of a list on it. */
@Config(qualifiers = "h2400dp")
public class MessagesTest extends AppTestBase {

    /** Taps the Message tab and then its Inbox (0) or Sent (1) sub-tab; returns that list. */
    private ListView messageTab(int sub) {
        ((ViewGroup) find(R.id.tab)).getChildAt(2).performClick();
        // The idle lets the tab content be built before it is searched for the tabMsg view.
        idle();
        tabMsg tabs = first(top().getView(), tabMsg.class);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(sub).performClick();
        idle();
        // Sub 0 returns the inbox list and any other value returns the sent list.
        return sub == 0 ? first(tabs, tabMsgInbox.class) : first(tabs, tabMsgSent.class);
    }

    /**
     * Only children that are laid out and of the given type are counted; header and footer views
     * of other types drop out.
     */
    static <T> List<T> rows(ListView list, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (type.isInstance(list.getChildAt(i))) out.add(type.cast(list.getChildAt(i)));
        return out;
    }

    static void tap(ListView list, View row) {
        // performItemClick gets the row's real position and id, so the list's item listener runs
        // as it would for a tap.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    /** Long-presses a row and answers the confirmation dialog with Yes. */
    static void deleteRow(ListView list, View row) {
        int pos = list.getPositionForView(row);
        // The long-click listener is called directly; the assertion checks that the dialog offers
        // "Yes" before pressing it.
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A finger swipe on the list: downwards pulls at the top, upwards at the bottom. */
    static void pull(ListView list, boolean atTop) {
        // A pull at the top moves from 20 % to 80 % of the height, for example 200 to 800 on a
        // 1000-pixel list, and a pull at the bottom moves the other way. There are only down and
        // up events, 100 ms apart, with no moves in between.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, from = list.getHeight() * (atTop ? 0.2f : 0.8f), to = list.getHeight() * (atTop ? 0.8f : 0.2f);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, to, 0));
    }

    private void say(String cookie, String to, String text) throws Exception {
        // An empty photo field sends a text-only message.
        post(cookie, "apiin/bk", "receiver", to, "msg", text, "photo", "");
    }

    @Test
    public void inboxListsNewestFirstOpensMarksReadAndDeletes() throws Exception {
        String me = signup("inbox_owner");
        String peer = signup("inbox_writer");
        say(peer, "inbox_owner", "the older inbox note");
        say(peer, "inbox_owner", "the newer inbox note");
        loginAs("inbox_owner");
        ListView inbox = messageTab(0);
        assertTrue(waitFor(() -> rows(inbox, tMessage.class).size() == 2));
        // The inbox list has no header.
        assertEquals(0, inbox.getHeaderViewsCount());
        List<tMessage> shown = rows(inbox, tMessage.class);
        // The newest message is at the top, the sender's name is shown capitalised, and the unread
        // row shows its New marker.
        assertEquals("the newer inbox note", text(shown.get(0), R.id.msg_content));
        assertEquals("from Inbox_writer", text(shown.get(0), R.id.msg_user));
        assertTrue(shown.get(0).findViewById(R.id.msg_new).isShown());

        tap(inbox, shown.get(1));
        assertTrue(waitFor(() -> top() instanceof ComposeController && shows(top().getView(), "the older inbox note")));
        // Opening the older message marks it viewed on the server.
        assertTrue(waitFor(() -> post(me, "apiin/cf").contains("\"Viewed\":true")));

        activity.get().onBackPressed();
        assertTrue(waitFor(() -> top() instanceof TabsController));
        // Deleting the top row removes the newer message, so the older one, which has now been
        // read, moves into its place.
        deleteRow(inbox, rows(inbox, tMessage.class).get(0));
        assertEquals(1, rows(inbox, tMessage.class).size());
        // the row redrawn with the message just read shows no "New"
        assertFalse(rows(inbox, tMessage.class).get(0).findViewById(R.id.msg_new).isShown());
        assertTrue(waitFor(() -> !post(me, "apiin/cf").contains("the newer inbox note")));
    }

    @Test
    public void sentListsOpensAndDeletes() throws Exception {
        String me = signup("sent_owner");
        signup("sent_reader");
        say(me, "sent_reader", "first sent words");
        say(me, "sent_reader", "second sent words");
        loginAs("sent_owner");
        ListView sent = messageTab(1);
        assertTrue(waitFor(() -> rows(sent, tMessage.class).size() == 2));
        tMessage row = rows(sent, tMessage.class).get(0);
        assertEquals("second sent words", text(row, R.id.msg_content));
        // The sent list is also newest first and labels each row with the receiver.
        assertEquals("to Sent_reader", text(row, R.id.msg_user));

        tap(sent, row);
        assertTrue(waitFor(() -> top() instanceof ComposeController && shows(top().getView(), "second sent words")));
        assertTrue(shows(top().getView(), "Messaging Sent_reader"));
        activity.get().onBackPressed();
        assertTrue(waitFor(() -> top() instanceof TabsController));
        assertEquals("to Sent_reader", text(rows(sent, tMessage.class).get(0), R.id.msg_user));

        // Row 1 is the older message, so the server's sent list must lose "first sent words".
        deleteRow(sent, rows(sent, tMessage.class).get(1));
        assertEquals(1, rows(sent, tMessage.class).size());
        assertTrue(waitFor(() -> !post(me, "apiin/cg").contains("first sent words")));
    }

    @Test
    public void conversationPullsNewerAndOlderShowsPhotosAndDeletes() throws Exception {
        String me = signup("conv_owner");
        String peer = signup("conv_peer");
        server.addPhoto("conv_peer", false, PeopleTest.WEBP, "");
        // fNa is the private photo's file name; the message below carries it followed by a dash,
        // which is the photo list format.
        String photo = new JSONArray(post(peer, "apiin/at")).getJSONObject(0).getString("fNa");
        say(me, "conv_peer", "one from the owner");
        post(peer, "apiin/bk", "receiver", "conv_owner", "msg", "two from the peer", "photo", photo + "-");
        say(me, "conv_peer", "three from the owner");
        say(peer, "conv_owner", "four from the peer");
        loginAs("conv_owner");
        ListView inbox = messageTab(0);
        assertTrue(waitFor(() -> rows(inbox, tMessage.class).size() == 2));
        // Row 1 of the inbox is the older peer message, "two from the peer", which the
        // conversation opens at.
        tap(inbox, rows(inbox, tMessage.class).get(1));
        assertTrue(waitFor(() -> top() instanceof ComposeController));
        ListView list = find(R.id.listView);

        // The top pull brings the two newer messages (3 rows), and the bottom pull brings the one
        // older message (4 rows), newest first.
        pull(list, true);
        assertTrue(waitFor(() -> rows(list, tMessagePvt.class).size() == 3));
        pull(list, false);
        assertTrue(waitFor(() -> rows(list, tMessagePvt.class).size() == 4));
        List<tMessagePvt> shown = rows(list, tMessagePvt.class);
        String[] expected = {"four from the peer", "three from the owner", "two from the peer", "one from the owner"};
        for (int i = 0; i < 4; i++) assertEquals(expected[i], text(shown.get(i), R.id.msg_content));
        assertEquals("Conv_owner", text(shown.get(1), R.id.msg_user));
        // The peer's message with one photo shows one image in its photo box.
        assertEquals(1, ((GridLayout) shown.get(2).findViewById(R.id.photo_box)).getChildCount());

        // Row 1 is "three from the owner"; after the deletion, apiin/cl for that peer no longer
        // returns it.
        deleteRow(list, shown.get(1));
        assertEquals(3, rows(list, tMessagePvt.class).size());
        // the rows redrawn after the deletion keep their sides: the peer's on the left
        tMessagePvt moved = rows(list, tMessagePvt.class).get(1);
        assertEquals("two from the peer", text(moved, R.id.msg_content));
        assertEquals(android.view.Gravity.LEFT, moved.getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
        assertTrue(waitFor(() -> !post(me, "apiin/cl", "name", "conv_peer").contains("three from the owner")));

        // Recreated, as on rotation, the kept conversation sets up its new view with the opened row.
        activity.recreate();
        assertTrue(waitFor(() -> top() instanceof ComposeController && rows(find(R.id.listView), tMessagePvt.class).size() == 1));
    }

    @Test
    public void sendingWithAPrivatePhotoPassesTheAdAndReachesTheReceiver() throws Exception {
        signup("send_owner");
        String peer = signup("send_peer");
        server.addPhoto("send_owner", false, PeopleTest.WEBP, "");
        loginAs("send_owner");
        // The ad banner shows for a user who has not upgraded.
        assertTrue(find(R.id.adBanner).isShown());
        Navigator.openProfile("send_peer");
        assertTrue(waitFor(() -> top().getView() != null && top().getView().findViewById(R.id.btn_message) != null));
        find(R.id.btn_message).performClick();
        assertTrue(waitFor(() -> top() instanceof ComposeController && top().getView() != null));

        find(R.id.btn_share).performClick();
        // Share fills the scroller's first child with thumbnails of the user's photos; tapping one
        // selects it for the next message.
        ViewGroup picker = (ViewGroup) ((ViewGroup) find(R.id.msg_scroller)).getChildAt(0);
        assertTrue(waitFor(() -> first(picker, tThumbnail.class) != null));
        tThumbnail thumb = first(picker, tThumbnail.class);
        thumb.performClick();
        ((EditText) find(R.id.msg_edittext)).setText("a note with a photo");
        find(R.id.btn).performClick();
        assertTrue(waitFor(() -> shows(find(R.id.listView), "a note with a photo")));
        // The input is cleared after sending, and the receiver's inbox holds the photo name with
        // its dash.
        assertEquals("", ((EditText) find(R.id.msg_edittext)).getText().toString());
        assertTrue(post(peer, "apiin/cf").contains(thumb.getImageName() + "-"));
        // the row redrawn for a later message without photos shows none
        ((EditText) find(R.id.msg_edittext)).setText("then one without any");
        find(R.id.btn).performClick();
        assertTrue(waitFor(() -> shows(find(R.id.listView), "then one without any")));
        List<tMessagePvt> sent = rows(find(R.id.listView), tMessagePvt.class);
        assertEquals("then one without any", text(sent.get(0), R.id.msg_content));
        // The new top row has no photo, so its photo box is empty even though an earlier row in
        // the list had one.
        assertEquals(0, ((GridLayout) sent.get(0).findViewById(R.id.photo_box)).getChildCount());
    }

    @Test
    public void anUpgradedUserSendsWithoutAnAd() throws Exception {
        String me = signup("vip_owner");
        String peer = signup("vip_peer");
        post(me, "apiin/du", "s", "americanbbw.30days", "o", "vip-order-1");
        // every answer reaches the app 2.5 s late, so apiin/dw answers after the tabs screen shows
        Handler late = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message m, long at) {
                return super.sendMessageAtTime(m, at + 2500);
            }
        };
        // A queue with no cache, a HurlStack network, 4 threads and the late delivery replaces the
        // app's request queue before login.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 4, new ExecutorDelivery(late));
        queue.start();
        setStatic(RequestHelper.class, "requestQueue", queue);
        loginAs("vip_owner");
        // The banner is visible until the late answer sets adsReady, and only then is it hidden.
        assertEquals(View.VISIBLE, find(R.id.adBanner).getVisibility());
        assertTrue(waitFor(() -> exApplication.adsReady));
        assertEquals(View.GONE, find(R.id.adBanner).getVisibility());
        Navigator.openMessage("vip_peer", null, false);
        assertTrue(waitFor(() -> top() instanceof ComposeController && top().getView() != null));
        exButtonComp send = find(R.id.btn);
        // The gate answers at once, so a refused text is refused before the main looper runs.
        ((EditText) find(R.id.msg_edittext)).setText("short");
        // The refusal happens inside the click, so the button is not loading right after it.
        send.performClick();
        assertFalse(send.isLoading());
        ((EditText) find(R.id.msg_edittext)).setText("no ad before this one");
        send.performClick();
        assertTrue(waitFor(() -> shows(find(R.id.listView), "no ad before this one")));
        assertTrue(post(peer, "apiin/cf").contains("no ad before this one"));
    }

    @Test
    public void shortRepeatedAndOverLongPhotoListsAreRefused() throws Exception {
        signup("refuse_owner");
        String peer = signup("refuse_peer");
        // 21 names of 16 characters, each with its dash, make 357 characters: over the limit of 350.
        for (int i = 0; i < 21; i++) server.addPhoto("refuse_owner", false, PeopleTest.WEBP, "");
        loginAs("refuse_owner");
        Navigator.openMessage("refuse_peer", null, false);
        assertTrue(waitFor(() -> top() instanceof ComposeController && top().getView() != null));
        View decor = activity.get().getWindow().getDecorView();
        EditText input = find(R.id.msg_edittext);

        exButtonComp send = find(R.id.btn);
        // " hello " counts as too short; for this user the check waits for the ad, so the button
        // shows loading until the message appears.
        input.setText(" hello ");
        send.performClick();
        // For a user who is not upgraded the check waits until the interstitial ad has closed.
        assertTrue(send.isLoading());
        assertTrue(waitFor(() -> shows(decor, "Please enter more words for your message.")));
        assertFalse(send.isLoading());

        input.setText("words that go out once");
        find(R.id.btn).performClick();
        assertTrue(waitFor(() -> shows(find(R.id.listView), "words that go out once")));
        // The text is contained in the message just sent, so it is refused as similar.
        input.setText("words that go out");
        find(R.id.btn).performClick();
        assertTrue(waitFor(() -> shows(decor, "You sent a similar message a moment ago")));

        find(R.id.btn_share).performClick();
        ViewGroup picker = (ViewGroup) ((ViewGroup) find(R.id.msg_scroller)).getChildAt(0);
        // Waits until all 21 photo thumbnails are in the picker, then selects every one.
        assertTrue(waitFor(() -> rows21(picker)));
        for (int i = 0; i < picker.getChildCount(); i++)
            if (picker.getChildAt(i) instanceof tThumbnail) picker.getChildAt(i).performClick();
        input.setText("twenty one photos attached");
        find(R.id.btn).performClick();
        assertTrue(waitFor(() -> shows(decor, "You have reached the max limit of photos")));
        String received = post(peer, "apiin/cf");
        // The quoted form matches only a message whose whole text is "words that go out"; without
        // the quotes it would also match the longer message that was sent.
        assertFalse(received.contains("twenty one photos attached") || received.contains("\"words that go out\""));
    }

    private static int count(ListView list) {
        // Counts adapter items without header and footer views, so a footer added after the last
        // page does not change it.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static boolean rows21(ViewGroup picker) {
        int n = 0;
        for (int i = 0; i < picker.getChildCount(); i++) if (picker.getChildAt(i) instanceof tThumbnail) n++;
        return n == 21;
    }

    @Test
    public void inboxPagesOlderAtTheBottomAndNewerAtTheTopOncePerTenSeconds() throws Exception {
        signup("page_owner");
        String peer = signup("page_writer");
        for (int i = 1; i <= 21; i++) say(peer, "page_owner", "paged note number " + i);
        loginAs("page_owner");
        ListView inbox = messageTab(0);
        // 21 notes load as a first page of 20; scrolling to the end and pulling brings the 21st
        // and adds a footer.
        assertTrue(waitFor(() -> count(inbox) == 20));
        inbox.setSelection(inbox.getCount() - 1);
        idle();
        pull(inbox, false);
        assertTrue(waitFor(() -> count(inbox) == 21 && inbox.getFooterViewsCount() == 1));

        // A note sent after the pages have loaded comes in through a pull at the top and becomes
        // row 0.
        say(peer, "page_owner", "a note after the pages");
        inbox.setSelection(0);
        idle();
        pull(inbox, true);
        assertTrue(waitFor(() -> count(inbox) == 22));
        inbox.setSelection(0);
        idle();
        assertEquals("a note after the pages", text(inbox.getChildAt(0), R.id.msg_content));
        // A second top pull straight after the first is refused with a toast and makes no request.
        pull(inbox, true);
        assertEquals("Please wait for awhile before try getting new messages again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentMessagesAreTheLastThreeAndMatchByOverlap() {
        // The first text is not recent but is recorded; "rule base" is contained in it and the
        // longer text contains it, so both count as recent.
        assertFalse(CommonUtils.isRecentMessage("overlap rule base text"));
        assertTrue(CommonUtils.isRecentMessage("rule base"));
        assertTrue(CommonUtils.isRecentMessage("the overlap rule base text again"));
        CommonUtils.isRecentMessage("second unrelated words");
        CommonUtils.isRecentMessage("third unrelated words");
        CommonUtils.isRecentMessage("fourth unrelated words");
        // The text recorded by the previous call matches itself.
        assertTrue(CommonUtils.isRecentMessage("fourth unrelated words"));
        // Three later texts have pushed the first one out of the kept history, so it is no longer
        // recent.
        assertFalse(CommonUtils.isRecentMessage("overlap rule base text"));
    }
}
