/*
 * Robolectric tests for the main tab screen and what it leads to: bottom-bar and sub-tab
 * selection, the order of back presses, the chat tab, push messages and tokens, and the membership
 * and upgrade screens. Most tests sign in through loggedIn, which keeps the session cookie for
 * direct server calls and the activity for back presses. The helpers read the tab titles and the
 * current page's sub-tab strip, and a title counts as active when its text color is nav_active.
 * The chat-adapter test instead builds an adapter and a ListView by hand and lays them out, to
 * check row sides after recycling.
 */
package com.peldatro.americanbbw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.bluelinelabs.conductor.RouterTransaction;
import com.google.firebase.database.FirebaseDatabase;
import com.peldatro.americanbbw.adapters.ChatAdapter;
import com.peldatro.americanbbw.controllers.MembershipController;
import com.peldatro.americanbbw.controllers.TabsController;
import com.peldatro.americanbbw.controllers.UpgradeController;
import com.peldatro.americanbbw.firebase.messageService;
import com.peldatro.americanbbw.objects.oChat;
import com.peldatro.americanbbw.objects.oChatIndexed;
import com.peldatro.americanbbw.templates.tChat;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.widgets.exListView;
import com.peldatro.americanbbw.widgets.exTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class TabsTest extends AppTestBase {
    /**
     * Set by loggedIn, or by start in tests that skip signup.
     */
    private MainActivity main;
    /**
     * Session cookie of the signed-up user, used for direct server posts alongside the UI.
     */
    private String cookie;

    /** Logs the app in as a new user through the stored credentials and opens the tabs. */
    private void loggedIn(String name) throws Exception {
        cookie = signup(name);
        main = loginAs(name);
    }

    private static TextView tab(int index) {
        return (TextView) ((ViewGroup) find(R.id.tab)).getChildAt(index);
    }

    private static boolean active(TextView title) {
        return title.getCurrentTextColor() == title.getContext().getColor(R.color.nav_active);
    }

    /** The title strip of the sub-tabs (TabsView) shown on the current page. */
    private static ViewGroup subTitles() {
        ViewPager pager = find(R.id.pager);
        // Child 0 of the current page is its TabsView title strip.
        return (ViewGroup) ((ViewGroup) pager.getChildAt(pager.getCurrentItem())).getChildAt(0);
    }

    private boolean snackbar(String text) {
        // Searches the whole decor view rather than the controller's view, because the text to
        // find is shown outside it.
        return waitFor(() -> shows(main.getWindow().getDecorView(), text));
    }

    private void openMembership() {
        tab(5).performClick();
        idle();
        // The membership screen is reached from tab 5 through its img_vip image.
        find(R.id.img_vip).performClick();
        assertTrue(waitFor(() -> top() instanceof MembershipController));
    }

    @Test
    public void tapOrSwipeSelectsTabAndItsSubTabs() throws Exception {
        loggedIn("tabsuser01");
        assertTrue(active(tab(0)));

        tab(1).performClick();
        idle();
        ViewPager pager = find(R.id.pager);
        // A tap on the bottom bar moves the pager, and the pager's page drives which title is
        // active.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(active(tab(1)));
        assertFalse(active(tab(0)));
        // Favs' onUpdate opened its first sub-tab, "Who Like Me".
        assertEquals("Who Like Me", ((TextView) subTitles().getChildAt(0)).getText().toString());
        assertTrue(active((TextView) subTitles().getChildAt(0)));

        // Setting the pager directly, as a swipe would, must update the bottom bar too.
        pager.setCurrentItem(3);
        idle();
        assertTrue(active(tab(3)));
        assertFalse(active(tab(1)));
        subTitles().getChildAt(1).performClick();
        idle();
        assertTrue(active((TextView) subTitles().getChildAt(1)));
        assertFalse(active((TextView) subTitles().getChildAt(0)));

        // Recreated, as on rotation, the activity shows the tabs again with their pages.
        activity.recreate();
        idle();
        ViewPager shown = activity.get().findViewById(R.id.pager);
        // The recreated activity's pager offers all six pages again.
        assertEquals(6, shown.getAdapter().getCount());
    }

    @Test
    public void backPopsScreenThenGoesToPreviousTabThenSendsTaskBack() throws Exception {
        loggedIn("tabsuser02");
        tab(2).performClick();
        idle();
        ViewGroup messageTitles = subTitles();
        // A controller pushed over the tabs is the first thing back removes.
        MainActivity.getRouter().pushController(RouterTransaction.with(new MembershipController()));
        idle();

        main.onBackPressed();
        idle();
        assertTrue(top() instanceof TabsController);
        assertEquals(2, ((ViewPager) find(R.id.pager)).getCurrentItem());
        // Attached again, the Message tab keeps its sub-tabs and their loaded pages.
        assertSame(messageTitles, subTitles());
        assertTrue(active((TextView) subTitles().getChildAt(0)));

        // Back steps one tab to the left, not back through the history of visited tabs: from 2 it
        // goes to 1, then to 0. Only on tab 0 does back move the task to the background.
        main.onBackPressed();
        idle();
        assertEquals(1, ((ViewPager) find(R.id.pager)).getCurrentItem());
        assertTrue(active(tab(1)));
        main.onBackPressed();
        idle();
        assertTrue(active(tab(0)));
        assertFalse(shadowOf(main).isTaskMovedToBack());

        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void chatShowsLastTenPullsOlderAndSends() throws Exception {
        // Pushes 12 messages in order, seed0 to seed11, with push keys, and keeps the key of the
        // oldest for the saved history below.
        com.google.firebase.database.DatabaseReference chat = FirebaseDatabase.getInstance().getReference().child("chat"), oldest = chat.push();
        oldest.setValue(new oChat("chatother1", "seed0"));
        for (int i = 1; i < 12; i++)
            chat.push().setValue(new oChat("chatother1", "seed" + i));
        loggedIn("chatuser01");
        // saved history holding the oldest message: the pull that delivers it shows it once
        Files.write(new File(main.getFilesDir(), "chat_history.txt").toPath(),
                ("[{\"index\":\"" + oldest.getKey() + "\",\"user\":\"chatother1\",\"message\":\"seed0\"}]").getBytes());
        tab(4).performClick();
        exListView list = find(R.id.listView);
        ChatAdapter chats = (ChatAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The first load shows only the last ten, seed2 to seed11.
        assertTrue(waitFor(() -> chats.getCount() == 10));
        assertEquals("seed2", chats.getChat(0).getMsg());
        assertEquals("seed11", chats.getChat(9).getMsg());

        // Pulling for older messages adds seed0 and seed1. The count of 12 shows that seed0
        // appears only once, even though it was also in the saved history.
        MessagesTest.pull(list, true);
        assertTrue(waitFor(() -> chats.getCount() == 12));
        assertEquals("seed0", chats.getChat(0).getMsg());
        // a pull past the oldest message shows the end marker in place of the loader
        list.setSelection(0);
        idle();
        MessagesTest.pull(list, true);
        idle();
        assertEquals(1, list.getHeaderViewsCount());
        assertTrue(shows(list, "No more results"));

        EditText edit = find(R.id.edit);
        edit.setText("hello from chatuser01");
        find(R.id.btn).performClick();
        // A sent message is appended as the last row under this user, and the input is cleared.
        assertTrue(waitFor(() -> chats.getCount() == 13));
        assertEquals("chatuser01", chats.getChat(12).getUser());
        assertEquals("", edit.getText().toString());

        // Empty and repeated texts are refused and sent nowhere.
        find(R.id.btn).performClick();
        assertTrue(snackbar("Please enter a message"));
        edit.setText("hello from chatuser01");
        find(R.id.btn).performClick();
        assertTrue(snackbar("You sent a similar message a moment ago"));
        // Neither refused message was added to the list.
        assertEquals(13, chats.getCount());
    }

    @Test
    public void pushMessageShowsAsToast() {
        start();
        Intent delivered = new Intent(RuntimeEnvironment.getApplication(), messageService.class)
                .putExtra("gcm.notification.body", "You have a new message").putExtra("type", "msg");
        Robolectric.buildService(messageService.class, delivered).create().startCommand(0, 1);
        idle();
        assertEquals("You have a new message", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newTokenIsStoredAndSentToServer() throws Exception {
        loggedIn("tokenuser01");
        assertTrue(waitFor(() -> !server.token("tokenuser01").isEmpty()));
        // The token the server holds must equal the one stored in the firebase_id file.
        assertEquals(FileStore.readFile("firebase_id"), server.token("tokenuser01"));
    }

    @Test
    public void tokenIsKeptFromServerWhileNotificationsAreOff() throws Exception {
        // notification.txt is set to "0" before login, so the token is only stored locally.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "notification.txt").toPath(), "0".getBytes());
        loggedIn("tokenuser02");
        assertTrue(waitFor(() -> !FileStore.readFile("firebase_id").isEmpty()));
        // Waits for the FileStore executor's queued work, plus a second, so that any send would
        // have reached the server before the token is checked.
        FileStore.getExecutor().submit(() -> { }).get();
        Thread.sleep(1000);
        assertEquals("", server.token("tokenuser02"));
    }

    @Test
    public void membershipShowsStatusAndOrders() throws Exception {
        loggedIn("memberuser01");
        // The purchase is recorded straight on the server before the screen opens, so the screen
        // shows "Upgraded" with its order and hides the upgrade button.
        assertEquals("true", post(cookie, "apiin/du", "s", "americanbbw.30days", "o", "GPA.0001-member"));
        openMembership();
        assertTrue(waitFor(() -> shows(top().getView(), "Upgraded")));
        assertTrue(waitFor(() -> shows(top().getView(), "Order ID: GPA.0001-member")));
        assertFalse(find(R.id.btn_upgrade).isShown());

        exTextView status = find(R.id.txt_status);
        status.startLoadingAnimation();
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(5);
        status.stopLoadingAnimation();
        status.setText("Upgraded");
        idle();
        assertEquals("Upgraded", status.getText().toString());

        // A screen left while its text is loading ends the ticking thread.
        status.startLoadingAnimation();
        main.onBackPressed();
        idle();
        // java.util.Timer threads are named "Timer-" followed by a number by default. None may
        // remain once the screen is gone.
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-"))));
    }

    @Test
    public void upgradeAnswersUnpaidUntilATestPays() throws Exception {
        loggedIn("upgradeuser1");
        openMembership();
        assertTrue(waitFor(() -> shows(top().getView(), "Guest")));
        assertTrue(waitFor(() -> shows(top().getView(), "You have no orders yet")));
        find(R.id.btn_upgrade).performClick();
        assertTrue(waitFor(() -> top() instanceof UpgradeController));

        exListView list = find(R.id.listView);
        assertTrue(waitFor(() -> shows(list, "for 30 Days")));
        // Without a paid answer, the purchase fails and the server keeps reporting false on
        // apiin/dw.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(snackbar("Your payment is unsuccessful."));
        assertEquals("false", post(cookie, "apiin/dw"));

        // Makes the billing client answer the next purchase as paid with this order ID. The server
        // then reports true and lists the order.
        BillingClient.answerPaidForTest("GPA.0002-upgrade");
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(snackbar("The final processing is done."));
        assertEquals("true", post(cookie, "apiin/dw"));
        assertTrue(post(cookie, "apiin/dv").contains("GPA.0002-upgrade"));
    }

    @Test
    public void chatAdapterOrdersByKeyAndKeepsEachRowOnItsSide() {
        main = start();
        // The adapter tells its own messages apart from others by this token.
        exApplication.userToken = "me_user01";
        ArrayList<oChatIndexed> chats = new ArrayList<>();
        for (String key : new String[] {"0004", "0001", "0003", "0002"})
            chats.add(new oChatIndexed(key, key.compareTo("0003") < 0 ? "me_user01" : "other_user", "m" + key));
        ChatAdapter adapter = new ChatAdapter(main, chats);
        // After notifyDataSetChanged, the rows come in key order even though they were added out
        // of order.
        adapter.notifyDataSetChanged();
        assertEquals("m0001", adapter.getChat(0).getMsg());
        assertEquals("m0004", adapter.getChat(3).getMsg());

        // Scrolling recycles rows; each still shows its side: own messages right, others left.
        ListView list = new ListView(main);
        list.setAdapter(adapter);
        for (int first = 0; first < 4; first++) {
            list.setSelection(first);
            // A 60-pixel-high list holds only a few rows, so each new selection and layout reuses
            // row views for other messages.
            list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
            list.layout(0, 0, 320, 60);
            for (int i = 0; i < list.getChildCount(); i++) {
                tChat row = (tChat) list.getChildAt(i);
                int side = row.getUsername().equals("me_user01") ? Gravity.RIGHT : Gravity.LEFT;
                // Own messages must be right-aligned and others left-aligned, whichever message a
                // reused row held before.
                assertEquals(side, row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            }
        }
    }
}
