/*
 * Drives the account screens by tapping views looked up by id and waiting for the router's top
 * controller to change. The tests cover home, the sign-up wizard, login, remembered login,
 * password reset with its lockout, and the settings actions. Outcomes are checked on screen, in
 * the default SharedPreferences, in FileStore, and by posting the login call directly with post.
 * Accounts are created with the signup helper before the UI is opened. The final three tests call
 * TextFilter directly.
 */
package com.peldatro.americanbbw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldatro.americanbbw.controllers.ChangePasswordController;
import com.peldatro.americanbbw.controllers.HomeController;
import com.peldatro.americanbbw.controllers.LoginController;
import com.peldatro.americanbbw.controllers.ResetPasswordController;
import com.peldatro.americanbbw.controllers.SettingController;
import com.peldatro.americanbbw.controllers.SignupController;
import com.peldatro.americanbbw.controllers.TabsController;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.util.TextFilter;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exEditComp;
import com.peldatro.americanbbw.widgets.exViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class AccountTest extends AppTestBase {

    /**
     * The store LoginHelper reads pref_username and pref_password from, and where the tests check
     * pref_auto_login.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(exApplication.appContext);
    }

    /**
     * Sets the text through exEditComp.setText without moving focus, so checks tied to leaving a
     * field run only when a test moves focus itself.
     */
    private static void type(int id, String text) {
        ((exEditComp) find(id)).setText(text);
    }

    /**
     * Searches from the window root rather than a controller's view, so messages shown elsewhere
     * in the window, such as a Snackbar in the content frame, are found too.
     */
    private static boolean screenShows(String text) {
        return shows(MainActivity.rootContainer.getRootView(), text);
    }

    /** Logged in as a new user, opens Me > settings. */
    private void openSettings(String name) throws Exception {
        // The account gets password secret1, the same value the remembered login then uses.
        signup(name);
        startRemembered(name, "secret1");
        assertTrue(waitFor(() -> top() instanceof TabsController));
        tapText(top().getView(), "Me");
        // Lets pending main-thread work run, so the Me page and its settings button exist before
        // find looks them up.
        idle();
        find(R.id.btn_setting).performClick();
        assertTrue(waitFor(() -> top() instanceof SettingController));
    }

    /**
     * Depth-first search for a TextView whose text equals the argument exactly. A match without a
     * click listener makes performClick return false, and the search then goes on to later views.
     */
    private static boolean tapText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (tapText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void homeShowsSignupAndLogin() {
        start();
        View signup = find(R.id.btn_signup);
        View login = find(R.id.txt_login);
        // isShown also requires every ancestor to be visible, not just the view to exist.
        assertTrue(signup.isShown());
        assertTrue(login.isShown());
    }

    @Test
    public void rememberedLoginOpensTabsByItself() throws Exception {
        signup("autouser1");
        // No tap is made; the stored credentials alone must lead to the tabs.
        startRemembered("autouser1", "secret1");
        assertTrue(waitFor(() -> top() instanceof TabsController));
    }

    @Test
    public void refusedRememberedLoginShowsHomeButtons() {
        startRemembered("nosuchuser1", "secret1");
        // Waited for, since the buttons can only appear after the refusal comes back from the
        // network.
        assertTrue(waitFor(() -> find(R.id.btn_signup).isShown()));
        assertTrue(top() instanceof HomeController);
    }

    /** Opens sign-up from home, fills page one and taps Next the given number of times. */
    private exViewFlipper walkSignup(String name, int taps) {
        // Page one is filled before the loop with the same password twice. Each tap is followed by
        // idle so the page change settles before the next tap.
        start();
        find(R.id.btn_signup).performClick();
        assertTrue(waitFor(() -> top() instanceof SignupController));
        type(R.id.edit_username, name);
        type(R.id.edit_password, "secret22");
        type(R.id.edit_password2, "secret22");
        exViewFlipper pager = find(R.id.viewPager);
        for (int page = 0; page < taps; page++) {
            find(R.id.btn_next).performClick();
            idle();
        }
        return pager;
    }

    @Test
    public void signupWizardCreatesUserAndOpensTabs() throws Exception {
        // Eight taps step from child 0 to child 8, the last page; the ninth tap submits from
        // there, after which the tabs open.
        exViewFlipper pager = walkSignup("NewMember1", 9);
        assertEquals(8, pager.getDisplayedChild());
        assertTrue(waitFor(() -> top() instanceof TabsController));
        // The name was typed as NewMember1, yet logging in as newmember1 succeeds, so the account
        // is stored lower-cased.
        assertEquals("Login_Success", post(null, "apiout/aa", "name", "newmember1", "psd", "secret22"));
        assertTrue(prefs().getBoolean("pref_auto_login", false));
    }

    @Test
    public void signupPageOneChecksTheFields() throws Exception {
        // Registered first, so the later TakenName1, which differs only in case, is reported as
        // taken.
        signup("takenname1");
        start();
        find(R.id.btn_signup).performClick();
        assertTrue(waitFor(() -> top() instanceof SignupController));
        exViewFlipper pager = find(R.id.viewPager);
        View next = find(R.id.btn_next);
        exEditComp username = find(R.id.edit_username);
        // Each row holds username, password, repeated password and a fragment of the expected
        // message. Every row must leave the flipper on page 0. For example, abc has 3 characters,
        // below the minimum of 6.
        String[][] refused = {
                {"abc", "secret22", "secret22", "Username: 6 to 18"},
                {"bad_sexname", "secret22", "secret22", "This username is not allowed"},
                {"goodname2", "two words", "two words", "Password: 6 to 20"},
                {"goodname2", "secret22", "secret23", "Passwords do not match"}};
        for (String[] c : refused) {
            type(R.id.edit_username, c[0]);
            type(R.id.edit_password, c[1]);
            type(R.id.edit_password2, c[2]);
            next.performClick();
            assertEquals(0, pager.getDisplayedChild());
            // The expected message is also the assertion text, so a failure names the row.
            assertTrue(c[3], shows(pager, c[3]));
        }
        // leaving the username field asks the server whether the name is taken
        View usernameEdit = username.getChildAt(0), passwordEdit = ((exEditComp) find(R.id.edit_password)).getChildAt(0);
        type(R.id.edit_username, "webmaster1");
        usernameEdit.requestFocus();
        passwordEdit.requestFocus();
        // Asserted without waitFor, so this refusal is decided locally, before any server check.
        assertTrue(shows(username, "This username is not allowed"));
        type(R.id.edit_username, "TakenName1");
        usernameEdit.requestFocus();
        passwordEdit.requestFocus();
        // The taken-name answer comes back asynchronously, hence the wait.
        assertTrue(waitFor(() -> shows(username, "already taken")));
        // checking the name again uses the app's one request queue and starts no threads of its own
        long threads = queueThreads();
        usernameEdit.requestFocus();
        passwordEdit.requestFocus();
        assertEquals(threads, queueThreads());
    }

    /** Volley's network threads alive now: each request queue started adds four. */
    static long queueThreads() {
        // The count covers the whole process, including queues from earlier tests that are still
        // alive, so only differences between two counts are compared.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void signupOfNameTakenMeanwhileReturnsToPageOne() throws Exception {
        // Eight taps reach the last page without submitting. The name is then registered directly,
        // so the final tap submits a taken name.
        exViewFlipper pager = walkSignup("lateuser1", 8);
        signup("lateuser1");
        find(R.id.btn_next).performClick();
        assertTrue(waitFor(() -> pager.getDisplayedChild() == 0));
        assertTrue(shows(find(R.id.edit_username), "already taken"));
        assertTrue(top() instanceof SignupController);
    }

    @Test
    public void loginOpensTabsAndIsRemembered() throws Exception {
        signup("loginuser1");
        start();
        find(R.id.txt_login).performClick();
        waitFor(() -> top() instanceof LoginController);
        ((exEditComp) find(R.id.edit_username)).setText("LoginUser1");
        ((exEditComp) find(R.id.edit_password)).setText("secret1");
        ((android.widget.CheckBox) find(R.id.chk)).setChecked(true);
        find(R.id.btn).performClick();
        assertTrue(waitFor(() -> top() instanceof TabsController));
        assertTrue(prefs().getBoolean("pref_auto_login", false));
        // Stored lower-cased although LoginUser1 was typed.
        assertEquals("loginuser1", prefs().getString("pref_username", ""));
    }

    @Test
    public void loginChecksFieldsAndShowsEachRefusal() throws Exception {
        signup("loginuser2");
        start();
        find(R.id.txt_login).performClick();
        assertTrue(waitFor(() -> top() instanceof LoginController));
        // Fails locally because of the space; asserted without waiting.
        type(R.id.edit_username, "bad name");
        type(R.id.edit_password, "secret1");
        find(R.id.btn).performClick();
        assertTrue(shows(find(R.id.edit_username), "Username: 6 to 18"));
        type(R.id.edit_username, "loginuser2");
        // Five characters, one short of the password minimum.
        type(R.id.edit_password, "short");
        find(R.id.btn).performClick();
        assertTrue(shows(find(R.id.edit_password), "Password: 6 to 20"));
        type(R.id.edit_password, "wrongpass");
        find(R.id.btn).performClick();
        // A wrong password and then an unknown user are server refusals, shown in error_result.
        // The second message contains the typed name.
        assertTrue(waitFor(() -> shows(find(R.id.error_result), "incorrect")));
        type(R.id.edit_username, "nobodyhere");
        find(R.id.btn).performClick();
        assertTrue(waitFor(() -> shows(find(R.id.error_result), "The user nobodyhere does not exist.")));
        assertTrue(top() instanceof LoginController);
    }

    private void openReset() {
        start();
        find(R.id.txt_login).performClick();
        assertTrue(waitFor(() -> top() instanceof LoginController));
        // Reset is reached through login's forget tip, as a user would reach it.
        find(R.id.tip_forget).performClick();
        assertTrue(waitFor(() -> top() instanceof ResetPasswordController));
    }

    @Test
    public void resetPasswordShowsANewWorkingPassword() throws Exception {
        signup("resetuser1");
        openReset();
        type(R.id.edit_email, "me@example.com");
        type(R.id.edit_username, "ResetUser1");
        find(R.id.btn1).performClick();
        // box2 appearing marks success, and text1 then holds the new password, which is checked by
        // logging in with it.
        assertTrue(waitFor(() -> find(R.id.box2).isShown()));
        String password = ((TextView) find(R.id.text1)).getText().toString();
        assertEquals("Login_Success", post(null, "apiout/aa", "name", "resetuser1", "psd", password));
    }

    @Test
    public void resetPasswordChecksFieldsAndLocksAfterFiveFailures() throws Exception {
        openReset();
        type(R.id.edit_email, "no-at-sign.com");
        type(R.id.edit_username, "someone1");
        find(R.id.btn1).performClick();
        assertTrue(shows(find(R.id.edit_email), "valid email"));
        type(R.id.edit_email, "me@example.com");
        type(R.id.edit_username, "x");
        find(R.id.btn1).performClick();
        assertTrue(shows(find(R.id.edit_username), "Username: 6 to 18"));
        type(R.id.edit_username, "nosuchuser2");
        exButtonComp submit = find(R.id.btn1);
        // Five refused requests for an unknown user. Each waits until the button's busy state
        // ends, because taps reach the listener even while it is busy.
        for (int i = 0; i < 5; i++) {
            submit.performClick();
            assertTrue(waitFor(() -> !submit.isLoading()));
        }
        assertTrue(waitFor(() -> screenShows("The username does not exist.")));
        // The sixth attempt is met with the short lock.
        submit.performClick();
        assertTrue(waitFor(() -> screenShows("try again in a minute")));
        // the lock is stored and holds for a day
        assertTrue(waitFor(() -> !FileStore.readFile(FAILURE_DATE).isEmpty()));
        // With 0 the file is left as written just now, so the reopened screen must refuse taps by
        // leaving btn1 without a click listener.
        assertFalse(reopenResetTakesTaps(0));
        assertTrue(waitFor(() -> screenShows("tried too many times")));
        // Backdating by 23 hours keeps the lock and 25 hours lifts it, so the lock ends between
        // those two ages.
        assertFalse(reopenResetTakesTaps(23));
        assertTrue(reopenResetTakesTaps(25));
    }

    /**
     * FileStore file holding the time of the last locking failure.
     */
    private static final String FAILURE_DATE = "retrieve_password_failure_date";

    /**
     * For failedHoursAgo 23, the stored time is now minus 82,800,000 ms, written as
     * yyyy-MM-dd'T'HH:mm:ss in the default time zone. The wait covers the asynchronous write.
     * Going back to login and opening reset again makes the screen read the stored date afresh.
     */
    private static boolean reopenResetTakesTaps(int failedHoursAgo) {
        if (failedHoursAgo > 0) {
            String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .format(new Date(System.currentTimeMillis() - failedHoursAgo * 3600000L));
            FileStore.writeFileAsync(FAILURE_DATE, date);
            assertTrue(waitFor(() -> FileStore.readFile(FAILURE_DATE).equals(date)));
        }
        MainActivity.getRouter().popCurrentController();
        assertTrue(waitFor(() -> top() instanceof LoginController));
        find(R.id.tip_forget).performClick();
        assertTrue(waitFor(() -> top() instanceof ResetPasswordController));
        // The lock state is read from whether the submit button has a click listener at all.
        return find(R.id.btn1).hasOnClickListeners();
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        openSettings("changeuser1");
        find(R.id.action_change_password).performClick();
        assertTrue(waitFor(() -> top() instanceof ChangePasswordController));
        // The two new passwords differ, which is caught locally under edit3 before anything is
        // sent.
        type(R.id.edit1, "secret1");
        type(R.id.edit2, "newsecret1");
        type(R.id.edit3, "newsecret2");
        find(R.id.btn).performClick();
        assertTrue(shows(find(R.id.edit3), "Passwords do not match"));
        // The old password is wrong but the new ones now match, so the server's refusal is what
        // appears.
        type(R.id.edit1, "wrongold1");
        type(R.id.edit3, "newsecret1");
        find(R.id.btn).performClick();
        assertTrue(waitFor(() -> screenShows("Your old password does not match")));
        type(R.id.edit1, "secret1");
        find(R.id.btn).performClick();
        // Success shows child 2 of the screen and hides the form in child 1.
        assertTrue(waitFor(() -> ((ViewGroup) top().getView()).getChildAt(2).isShown()));
        assertFalse(((ViewGroup) top().getView()).getChildAt(1).isShown());
        assertEquals("Login_Success", post(null, "apiout/aa", "name", "changeuser1", "psd", "newsecret1"));
    }

    @Test
    public void logoutReturnsHomeAndStopsAutoLogin() throws Exception {
        openSettings("logoutuser1");
        find(R.id.action_logout).performClick();
        assertTrue(waitFor(() -> top() instanceof HomeController));
        // The default is true, so a missing key fails; only an explicitly stored false passes.
        assertFalse(prefs().getBoolean("pref_auto_login", true));
        assertTrue(waitFor(() -> find(R.id.btn_signup).isShown()));
    }

    @Test
    public void deleteAccountRemovesUserAndStoredLogin() throws Exception {
        openSettings("deleteuser1");
        find(R.id.action_delete_account).performClick();
        // The confirmation is accepted through the positive button of the last dialog shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        long threads = queueThreads();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> top() instanceof HomeController));
        assertEquals(threads, queueThreads());
        // Retried until the server reports the user gone; an exception from post counts as not
        // yet.
        assertTrue(waitFor(() -> {
            try {
                return post(null, "apiout/aa", "name", "deleteuser1", "psd", "secret1").equals("Login_User_Not_Exist");
            } catch (Exception e) {
                return false;
            }
        }));
        // The default x means a removed key would fail; the keys must be present and set to empty.
        assertEquals("", prefs().getString("pref_username", "x"));
        assertEquals("", prefs().getString("pref_password", "x"));
    }

    @Test
    public void lostSessionIsRenewedWithStoredLogin() throws Exception {
        signup("renewuser1");
        startRemembered("renewuser1", "secret1");
        assertTrue(waitFor(() -> top() instanceof TabsController));
        // Waits about a second so requests started while the tabs opened can finish before the
        // cookies are cleared.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        // the server forgets the session
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        AtomicReference<Object> first = new AtomicReference<>(), second = new AtomicReference<>();
        // Both listeners store into the same reference, so whichever of them fires is what gets
        // checked.
        RequestHelper.addRequest(new ApiRequest("apiin/dw", null, first::set, first::set));
        assertTrue(waitFor(() -> first.get() != null));
        // The first call, made without a session, ends in a ParseError. The identical second call
        // then gets a parsed answer, so the session was renewed in between with the stored login.
        assertTrue(first.get() instanceof com.android.volley.ParseError);
        RequestHelper.addRequest(new ApiRequest("apiin/dw", null, second::set, second::set));
        assertTrue(waitFor(() -> second.get() != null));
        assertEquals("false", second.get());
    }

    @Test
    public void usernameRules() {
        // Accepted names are 6 to 18 characters of lower-case letters, digits and underscore. Five
        // or 19 characters, an upper-case letter or a hyphen fail, and null returns false.
        assertTrue(TextFilter.isValidUsername("abc_12"));
        assertTrue(TextFilter.isValidUsername("a23456789012345678"));
        assertFalse(TextFilter.isValidUsername("abc12"));
        assertFalse(TextFilter.isValidUsername("a234567890123456789"));
        assertFalse(TextFilter.isValidUsername("Abcdef"));
        assertFalse(TextFilter.isValidUsername("abc-def"));
        assertFalse(TextFilter.isValidUsername(""));
        assertFalse(TextFilter.isValidUsername(null));
    }

    @Test
    public void passwordAndEmailRules() {
        assertTrue(TextFilter.isValidPassword("abcdef"));
        // Exactly 20 characters, including a tab and symbols, are accepted; 21 characters or a
        // space are refused.
        assertTrue(TextFilter.isValidPassword("a\tb!C#d$e%f^g&h*i(j)"));
        assertFalse(TextFilter.isValidPassword("abcde"));
        assertFalse(TextFilter.isValidPassword("a23456789012345678901"));
        assertFalse(TextFilter.isValidPassword("abc def"));
        assertFalse(TextFilter.isValidPassword(null));
        assertTrue(TextFilter.isValidEmail("me@example.com"));
        // Refused: nothing before the @, a leading dot with an undotted domain, no @ at all, and
        // the empty string.
        assertFalse(TextFilter.isValidEmail("@example.com"));
        assertFalse(TextFilter.isValidEmail(".me@examplecom"));
        assertFalse(TextFilter.isValidEmail("me.example.com"));
        assertFalse(TextFilter.isValidEmail(""));
    }

    @Test
    public void offensiveAndReservedWords() {
        assertTrue(TextFilter.containsNoProfanity("gooduser"));
        // Blocked words are caught inside longer names. The empty string does not count as clean.
        assertFalse(TextFilter.containsNoProfanity("myclass1"));
        assertFalse(TextFilter.containsNoProfanity("cash_man"));
        // The check is case-sensitive, so an all upper-case word passes here, while
        // censorProfanity replaces words in any case with three asterisks.
        assertTrue(TextFilter.containsNoProfanity("FUCKER"));
        assertFalse(TextFilter.containsNoProfanity(""));
        assertEquals("my *** and ***", TextFilter.censorProfanity("my Cash and PORN"));
        assertEquals("", TextFilter.censorProfanity(null));
        assertTrue(TextFilter.containsNoReservedWord("gooduser"));
        // Reserved words are matched in any case and anywhere inside the name.
        assertFalse(TextFilter.containsNoReservedWord("WebMasterJoe"));
        assertFalse(TextFilter.containsNoReservedWord("my_support"));
    }
}
