/*
 * Drives the Me tab end to end under Robolectric, against the test server reached through the
 * inherited signup, post and loginAs helpers. Each test opens the tab through openMe, which stores
 * the tab in the field that every view helper reads, so openMe must run before any of them. The
 * tests cover several paths: a profile loaded from the server, kept in a local file and reloaded;
 * field edits sent to the server; photo lists; avatar and photo uploads through the crop screen
 * with their permission and size checks; the VIP icon; and the settings screen. Separate tests
 * check FileStore field updates and GeoOptions lookups directly.
 */
package com.peldatro.americanbbw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.peldatro.americanbbw.adapters.SpinnerAdapter;
import com.peldatro.americanbbw.controllers.ChangePasswordController;
import com.peldatro.americanbbw.controllers.CropController;
import com.peldatro.americanbbw.controllers.MembershipController;
import com.peldatro.americanbbw.controllers.PhotoDetailController;
import com.peldatro.americanbbw.controllers.ReportController;
import com.peldatro.americanbbw.controllers.SettingController;
import com.peldatro.americanbbw.controllers.TabsController;
import com.peldatro.americanbbw.tabs.tabMe;
import com.peldatro.americanbbw.templates.tThumbnail;
import com.peldatro.americanbbw.util.DrawableCache;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.GeoOptions;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exEditComp;
import com.peldatro.americanbbw.widgets.exSpinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes bitmaps hold real pixels, so the tests can compare pixel colours, PNG
 * round trips and served image sizes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTest extends AppTestBase {

    /**
     * Set by openMe and replaced on each reopen; spinner, label and text all look views up under
     * it, so they fail until a tab has been opened.
     */
    private tabMe me;

    /** Logs the app in as the user and opens the Me tab. */
    private void openMe(String name) {
        // Child 5 of the tab bar is the Me tab; the age spinner being shown is the sign the tests
        // use that the profile has been filled in.
        loginAs(name);
        ((ViewGroup) find(R.id.tab)).getChildAt(5).performClick();
        me = tabMe.getInstance();
        assertTrue(waitFor(() -> spinner(R.id.user_age).isShown()));
    }

    /**
     * Static state is cleared so a new tab instance is built, but the per-user profile file
     * survives: the first test relies on the reopened tab still showing the cached "Tall".
     */
    private void reopenMe(String name) throws Exception {
        resetStatics();
        openMe(name);
    }

    private exSpinner spinner(int id) {
        return me.findViewById(id);
    }

    /**
     * Returns the selected item's text, so callers compare against the visible label, for example
     * "Divorced", not against the code the server stores.
     */
    private String label(int id) {
        return spinner(id).getSelectedItem().toString();
    }

    /** Picks the item with this label, as a tap in the spinner's list does. */
    private static void pick(exSpinner s, String label) {
        // Index 0 is skipped, so a label at that position can never be picked; if several items
        // match, the last one is selected, and if none match the selection stays as it was. The
        // idle call lets the selection listener run and start its request before the caller
        // checks.
        SpinnerAdapter a = (SpinnerAdapter) s.getAdapter();
        for (int i = 1; i < a.getCount(); i++)
            if (a.getItemText(i).equals(label)) s.setSelection(i);
        idle();
    }

    /**
     * Child 1 of a field row is the TextView with the shown value; while the row is being edited,
     * an editor is added as child 2.
     */
    private String text(int field) {
        return String.valueOf(((TextView) ((ViewGroup) me.findViewById(field)).getChildAt(1)).getText());
    }

    /**
     * Reads one key of the profile that apiin/aa returns for this cookie; for example, after
     * "Widowed" is picked, key "Sts" holds "3".
     */
    private static String field(String cookie, String key) throws Exception {
        return new JSONObject(post(cookie, "apiin/aa")).getString(key);
    }

    interface Call { String get() throws Exception; }

    /**
     * Any exception becomes "", so a waitFor predicate keeps polling and does not throw while the
     * server or the file has not caught up yet.
     */
    private static String call(Call c) {
        try {
            return c.get();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A blue picture whose left third is red; for 300 by 200, columns 0 to 99 are red. The split
     * lets a test tell which way a picture was rotated.
     */
    private static Bitmap image(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        for (int x = 0; x < w / 3; x++)
            for (int y = 0; y < h; y++) b.setPixel(x, y, Color.RED);
        return b;
    }

    /**
     * PNG is lossless, so the quality argument has no effect and the decoded pixels match the
     * bitmap exactly.
     */
    private static byte[] png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Fetches the file from the server at the baseUrl system property and decodes it;
     * decodeByteArray returns null for bytes that are not an image.
     */
    private static Bitmap served(String path) throws Exception {
        byte[] bytes = new URL(System.getProperty("baseUrl") + path).openStream().readAllBytes();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * With storage and camera permissions granted up front, the crop screen shows its picker
     * buttons without asking for permissions first.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Taps "From device" and hands the picked bytes back as the gallery would. */
    private void pickFromGallery(byte[] bytes) {
        // The "From device" tap starts an activity for a result; the request is taken from the
        // shadow so the answer can be matched to it.
        find(R.id.btn_local).performClick();
        ShadowActivity host = shadowOf(activity.get());
        Intent request = host.getNextStartedActivityForResult().intent;
        // nanoTime keeps each content URI distinct, so a second pick in the same test registers a
        // new stream rather than reusing the first one.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(activity.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // RESULT_OK with the URI as data mimics a gallery pick; the following idle lets the crop
        // screen decode the registered bytes.
        host.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void ownProfileComesFromServerThenFromCacheAndReloads() throws Exception {
        // Appearance, status and location are set on the server before the tab opens, so the first
        // load must come from the server.
        String cookie = signup("meprofile1");
        post(cookie, "apiin/aj", "appearance", "Tall");
        post(cookie, "apiin/ac", "status", "1");
        post(cookie, "apiin/ai", "state", "2", "city", "9");
        openMe("meprofile1");
        assertTrue(shows(me, "Meprofile1"));
        assertEquals("Tall", text(R.id.user_appearance));
        // Age 30 and gender Female are never posted here, so they come from the account that
        // signup created.
        assertEquals("30", label(R.id.user_age));
        assertEquals("Divorced", label(R.id.user_status));
        assertEquals("Female", label(R.id.user_gender));
        // State "2" and city "9" show as New York and Queens; the geo index test below also maps
        // index 9 to Queens in New York.
        assertEquals("New York", label(R.id.user_state));
        assertEquals("Queens", label(R.id.user_county));
        assertEquals(R.drawable.ic_female, shadowOf(((ImageView) me.findViewById(R.id.user_icon)).getDrawable()).getCreatedFromResId());
        // The profile is written to a file named after the user, which is the cache the reopened
        // tab reads.
        assertTrue(waitFor(() -> FileStore.readFile("meprofile1").contains("Tall")));

        // The server now says "Short", but the reopened tab still shows "Tall": it reads the
        // cached file first, and only the reload button fetches again.
        post(cookie, "apiin/aj", "appearance", "Short");
        reopenMe("meprofile1");
        assertEquals("Tall", text(R.id.user_appearance));
        me.findViewById(R.id.btn_reload).performClick();
        assertTrue(waitFor(() -> text(R.id.user_appearance).equals("Short")));
    }

    @Test
    public void editedFieldsReachServerAndShowWhenReopened() throws Exception {
        String cookie = signup("meedit1");
        openMe("meedit1");
        pick(spinner(R.id.user_status), "Widowed");
        // Each pick sends its own change at once; status Widowed reaches the server as code "3".
        assertTrue(waitFor(() -> call(() -> field(cookie, "Sts")).equals("3")));
        pick(spinner(R.id.user_age), "45");
        assertTrue(waitFor(() -> call(() -> field(cookie, "Age")).equals("45")));
        // a new state selects and sends its first county, then the picked one goes out
        pick(spinner(R.id.user_state), "Texas");
        // The check joins the two values, so the final "15" after Dallas is state "1" plus county
        // "5", as the cached file's "Cty":"5" confirms.
        assertTrue(waitFor(() -> call(() -> field(cookie, "Stt") + field(cookie, "Cty")).equals("14")));
        pick(spinner(R.id.user_county), "Dallas");
        assertTrue(waitFor(() -> call(() -> field(cookie, "Stt") + field(cookie, "Cty")).equals("15")));
        assertTrue(waitFor(() -> FileStore.readFile("meedit1").contains("\"Cty\":\"5\"")));

        // The first tap on a field row opens an editor as child 2, and a second tap closes it and
        // saves; the padded text comes back trimmed.
        View appearance = me.findViewById(R.id.user_appearance);
        appearance.performClick();
        exEditComp editor = (exEditComp) ((ViewGroup) appearance).getChildAt(2);
        editor.setText("  Curvy and proud  ");
        appearance.performClick();
        assertEquals("Curvy and proud", text(R.id.user_appearance));
        assertTrue(waitFor(() -> call(() -> field(cookie, "App")).equals("Curvy and proud")));
        assertTrue(waitFor(() -> FileStore.readFile("meedit1").contains("Curvy and proud")));

        // After a full reset, every edited value is shown again, so each change reached the cache
        // file or the server.
        reopenMe("meedit1");
        assertEquals("Widowed", label(R.id.user_status));
        assertEquals("45", label(R.id.user_age));
        assertEquals("Texas", label(R.id.user_state));
        assertEquals("Dallas", label(R.id.user_county));
        assertEquals("Curvy and proud", text(R.id.user_appearance));
    }

    @Test
    public void ownPhotosListAndOpen() throws Exception {
        // The first photo is public with a description and the other two are private; the flag
        // decides which list a photo joins.
        signup("mephotos1");
        server.addPhoto("mephotos1", true, png(image(30, 30)), "mine");
        server.addPhoto("mephotos1", false, png(image(30, 30)), "");
        server.addPhoto("mephotos1", false, png(image(30, 30)), "");
        openMe("mephotos1");
        ViewGroup pub = me.findViewById(R.id.thumb_public), pvt = me.findViewById(R.id.thumb_private);
        // Each list holds one more child than it has photos: 1 public photo gives 2 children and 2
        // private photos give 3. The extra child at index 0 is the add tile, and tapping it opens
        // the crop screen.
        assertTrue(waitFor(() -> pub.getChildCount() == 2 && pvt.getChildCount() == 3));
        assertTrue(shows(me, "(1)") && shows(me, "(2)"));
        // Child 1 of the private list is its first photo, which opens the photo detail screen.
        pvt.getChildAt(1).performClick();
        assertTrue(waitFor(() -> top() instanceof PhotoDetailController));
        activity.get().onBackPressed();
        assertTrue(waitFor(() -> top() instanceof TabsController));
        pub.getChildAt(0).performClick();
        assertTrue(waitFor(() -> top() instanceof CropController));
    }

    @Test
    public void avatarUploadIsRotatedCroppedSquareAndReplacesIcon() throws Exception {
        String cookie = signup("meavatar1");
        grant();
        openMe("meavatar1");
        // Tapping the avatar opens the crop screen; because permissions were granted, the "From
        // device" button shows straight away.
        me.findViewById(R.id.user_icon).performClick();
        assertTrue(waitFor(() -> top() instanceof CropController && find(R.id.btn_local).isShown()));
        pickFromGallery(png(image(300, 200)));
        assertTrue(find(R.id.crop_image_source).isShown());
        // Rotating right turns the 300 by 200 picture into 200 by 300, and the crop gives a 200 by
        // 200 square, which is the size asserted on the served icon.
        find(R.id.crop_btn_rotate_right).performClick();
        find(R.id.crop_btn_crop).performClick();
        idle();
        find(R.id.crop_btn_save).performClick();
        assertTrue(waitFor(() -> top() instanceof TabsController));
        Bitmap icon = served("images/icons/meavatar1.webp");
        assertEquals(200, icon.getWidth());
        assertEquals(200, icon.getHeight());
        // rotated right, the red left third of the picture is on top
        assertTrue(Color.red(icon.getPixel(100, 10)) > 200);
        // Near the left edge at height 150 the pixel is blue, so the red band lies across the top
        // and not down the side.
        assertTrue(Color.blue(icon.getPixel(10, 150)) > 200);
        // The server flags the account as having an icon, and the tab then shows the new bitmap in
        // place of the gender drawable.
        assertEquals("true", field(cookie, "Icon"));
        ImageView shown = me.findViewById(R.id.user_icon);
        assertTrue(waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 200));
    }

    @Test
    public void publicUploadWithDescriptionAndPrivateFromCamera() throws Exception {
        String cookie = signup("meupload1");
        grant();
        openMe("meupload1");
        ViewGroup pub = me.findViewById(R.id.thumb_public), pvt = me.findViewById(R.id.thumb_private);
        // Before any upload, each list holds only its add tile, a tThumbnail.
        assertTrue(waitFor(() -> pub.getChildCount() == 1 && pub.getChildAt(0) instanceof tThumbnail
                && pvt.getChildCount() == 1 && pvt.getChildAt(0) instanceof tThumbnail));

        pub.getChildAt(0).performClick();
        assertTrue(waitFor(() -> top() instanceof CropController && find(R.id.btn_local).isShown()));
        pickFromGallery(png(image(120, 90)));
        // A public photo is saved at 120 by 90 without a crop; the description step comes next and
        // is trimmed from " My garden ".
        find(R.id.crop_btn_save).performClick();
        assertTrue(waitFor(() -> find(R.id.edit).isShown()));
        ((EditText) find(R.id.edit)).setText(" My garden ");
        ((exButtonComp) find(R.id.btn)).performClick();
        assertTrue(waitFor(() -> top() instanceof TabsController && pub.getChildCount() == 2));
        // apiin/ar returns the public photos; the single entry's fNa is the stored file name used
        // to fetch the image.
        JSONObject photo = new JSONArray(post(cookie, "apiin/ar")).getJSONObject(0);
        assertEquals("My garden", photo.getString("fDe"));
        assertEquals(120, served("images/public/" + photo.getString("fNa") + ".webp").getWidth());

        // A fake camera activity with an IMAGE_CAPTURE filter is registered so the capture intent
        // resolves and the camera button works.
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        pvt.getChildAt(0).performClick();
        assertTrue(waitFor(() -> top() instanceof CropController && find(R.id.btn_camera).isShown()));
        find(R.id.btn_camera).performClick();
        ShadowActivity host = shadowOf(activity.get());
        Intent request = host.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // With no output URI, the camera result carries a small bitmap in the "data" extra; its 80
        // by 60 size is checked through the served height of 60.
        host.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", image(80, 60)));
        idle();
        // a second tap while the upload is pending sends nothing more
        View save = find(R.id.crop_btn_save);
        save.performClick();
        idle();
        save.performClick();
        idle();
        assertTrue(waitFor(() -> top() instanceof TabsController && pvt.getChildCount() == 2));
        assertTrue(shows(me, "(1)"));
        JSONArray privates = new JSONArray(post(cookie, "apiin/at"));
        // Only one private photo exists after two save taps, which shows that the second tap sent
        // nothing.
        assertEquals(1, privates.length());
        photo = privates.getJSONObject(0);
        assertEquals(60, served("images/private/" + photo.getString("fNa") + ".webp").getHeight());
    }

    @Test
    public void uploadRejectsBadPicturesAndAsksForPermissions() throws Exception {
        signup("mebadpic1");
        openMe("mebadpic1");
        // No permissions are granted, so opening the crop screen starts a permission request,
        // which Robolectric records as an activity started for a result.
        me.findViewById(R.id.user_icon).performClick();
        assertTrue(waitFor(() -> top() instanceof CropController));
        // permission denied: the code's alert, and "Yes" asks again
        ShadowActivity host = shadowOf(activity.get());
        Intent ask = host.getNextStartedActivityForResult().intent;
        // an interrupted request answers with empty arrays: read as denied, and "Yes" asks again
        host.receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[0])
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[0]));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ask = host.getNextStartedActivityForResult().intent;
        host.receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        idle();
        // Both permissions denied leads to the "Permissions Denied" alert; granting them before
        // pressing Yes lets the picker buttons appear.
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions Denied", shadowOf(alert).getTitle().toString());
        grant();
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(find(R.id.btn_local).isShown());

        // Bytes that do not decode as an image give the "not valid" message and leave the picker
        // on screen for another try.
        pickFromGallery("not a picture".getBytes());
        assertTrue(shows(activity.get().getWindow().getDecorView(), "The file you selected is not valid"));
        assertTrue(find(R.id.btn_local).isShown());
    }

    @Test
    public void publicCropsTooWideOrTooNarrowAreRefused() throws Exception {
        signup("mewide001");
        grant();
        openMe("mewide001");
        ViewGroup pub = me.findViewById(R.id.thumb_public);
        assertTrue(waitFor(() -> pub.getChildCount() == 1 && pub.getChildAt(0) instanceof tThumbnail));
        ((ViewGroup) me.findViewById(R.id.thumb_public)).getChildAt(0).performClick();
        assertTrue(waitFor(() -> top() instanceof CropController && find(R.id.btn_local).isShown()));
        // A 400 by 100 public picture is refused as too wide; rotated left it becomes 100 by 400
        // and is refused as too narrow. The description editor never appears, so nothing was
        // uploaded.
        pickFromGallery(png(image(400, 100)));
        find(R.id.crop_btn_save).performClick();
        idle();
        View decor = activity.get().getWindow().getDecorView();
        assertTrue(shows(decor, "too wide"));
        find(R.id.crop_btn_rotate_left).performClick();
        find(R.id.crop_btn_save).performClick();
        idle();
        assertTrue(shows(decor, "too narrow"));
        assertFalse(find(R.id.edit).isShown());
    }

    @Test
    public void vipIconFollowsServerAndOpensMembership() throws Exception {
        String cookie = signup("mevip0001");
        openMe("mevip0001");
        ImageView vip = me.findViewById(R.id.img_vip);
        // DrawableCache returns one shared instance per resource, so the icon is compared by
        // identity.
        assertEquals(DrawableCache.getDrawable2(R.drawable.ic_vip_guest), vip.getDrawable());
        // Posting a purchase to apiin/du upgrades the account; the reload then shows the upgraded
        // icon and sets adsReady.
        post(cookie, "apiin/du", "s", "americanbbw.30days", "o", "GPA.mevip0001");
        me.findViewById(R.id.btn_reload).performClick();
        assertTrue(waitFor(() -> vip.getDrawable() == DrawableCache.getDrawable2(R.drawable.ic_vip_upgrade_one)));
        assertTrue(exApplication.adsReady);
        vip.performClick();
        assertTrue(waitFor(() -> top() instanceof MembershipController && shows(top().getView(), "Upgraded")));
    }

    @Test
    public void settingsSwitchSoundAndScreens() throws Exception {
        signup("mesetting1");
        openMe("mesetting1");
        // The test waits until the push token has been written to the firebase_id file and then
        // until the server holds the same token.
        assertTrue(waitFor(() -> !FileStore.readFile("firebase_id").isEmpty()));
        String fireToken = FileStore.readFile("firebase_id");
        assertTrue(waitFor(() -> call(() -> server.token("mesetting1")).equals(fireToken)));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each sound reports a 300 ms duration, and every player created is collected so the test
        // can count them and check what plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        me.findViewById(R.id.btn_setting).performClick();
        assertTrue(waitFor(() -> top() instanceof SettingController && ((Switch) find(R.id.notification_switch)).isEnabled()));
        Switch notify = find(R.id.notification_switch);
        assertTrue(notify.isChecked());
        // Switching notifications off clears the token on the server and writes "0" to the
        // notification file; switching them on sends the same token again.
        notify.performClick();
        assertTrue(waitFor(() -> call(() -> server.token("mesetting1")).isEmpty()));
        assertTrue(waitFor(() -> FileStore.readFile("notification").equals("0")));
        notify.performClick();
        assertTrue(waitFor(() -> call(() -> server.token("mesetting1")).equals(fireToken)));

        // The sound row's spinner is its child 1; picking "sound3" stores the preference and
        // starts exactly one player on R.raw.sound3.
        exSpinner sound = (exSpinner) ((ViewGroup) find(R.id.action_notification_sound)).getChildAt(1);
        pick(sound, "sound3");
        assertEquals("sound3", PreferenceManager.getDefaultSharedPreferences(activity.get()).getString("pref_notification_sound", ""));
        assertEquals(1, players.size());
        assertEquals(R.raw.sound3, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Change password and feedback each open their own screen, and back from the first returns
        // to settings.
        find(R.id.action_change_password).performClick();
        assertTrue(waitFor(() -> top() instanceof ChangePasswordController));
        activity.get().onBackPressed();
        assertTrue(waitFor(() -> top() instanceof SettingController));
        find(R.id.action_feedback).performClick();
        assertTrue(waitFor(() -> top() instanceof ReportController));
    }

    @Test
    public void fileStoreFieldUpdatesKeepOtherFieldsAndSkipMissingOrBadFiles() throws Exception {
        start();
        // off the main thread the update runs at once
        FileStore.getExecutor().submit(() -> {
            FileStore.writeFileAsync("fsuser", "{\"App\":\"a\",\"Age\":\"20\"}");
            FileStore.writeFileAsync("fsbad", "not json");
            FileStore.updateFieldAsync("fsuser", "Age", "21");
            // Updating a file that does not exist creates nothing, and updating one that is not
            // JSON leaves its text as it was.
            FileStore.updateFieldAsync("fsnone", "Age", "21");
            FileStore.updateFieldAsync("fsbad", "Age", "21");
        }).get();
        JSONObject user = new JSONObject(FileStore.readFile("fsuser"));
        assertEquals("a", user.getString("App"));
        assertEquals("21", user.getString("Age"));
        assertEquals("", FileStore.readFile("fsnone"));
        assertEquals("not json", FileStore.readFile("fsbad"));
        // from the main thread each change runs on a thread of its own and keeps the others' fields
        for (int i = 0; i < 20; i++) {
            String v = "\"" + i + "\"";
            FileStore.updateFieldAsync("fsuser", "Age", "" + i);
            FileStore.updateFieldAsync("fsuser", "App", "" + i);
            FileStore.saveStateCountyAsync("" + i, "" + i, "fsuser");
            assertTrue(waitFor(() -> FileStore.readFile("fsuser")
                    .equals("{\"App\":" + v + ",\"Age\":" + v + ",\"Stt\":" + v + ",\"Cty\":" + v + "}")));
        }
    }

    @Test
    public void geoIndexParsingAndSoundMapping() {
        start();
        // Index "9" maps to Queens in New York.
        assertEquals("Queens", GeoOptions.parseGeoIndex("9").County);
        assertEquals("New York", GeoOptions.parseGeoIndex("9").State);
        // Out-of-range, non-numeric, null and empty indices all give an empty state and an empty
        // county.
        for (String bad : new String[]{"-1", "20", "x", null, ""})
            assertEquals("", GeoOptions.parseGeoIndex(bad).State + GeoOptions.parseGeoIndex(bad).County);
        // Orange is a county in two states: the index tells them apart
        assertEquals("14", GeoOptions.toGeoIndices("Florida", "Orange").County);
        assertEquals("Florida", GeoOptions.parseGeoIndex(GeoOptions.toGeoIndices("Florida", "Orange").County).State);
        assertEquals("3", GeoOptions.toGeoIndices("Florida", "Orange").State);
        // Names "sound1" to "sound9" map to raw resources, and an unknown name gives 0.
        assertEquals(R.raw.sound1, GeoOptions.getSoundResource("sound1"));
        assertEquals(R.raw.sound9, GeoOptions.getSoundResource("sound9"));
        assertEquals(0, GeoOptions.getSoundResource("no sound"));
    }

    @Test
    public void editToggleOpensWithTextAndSendsNothingForUnchangedText() throws Exception {
        String cookie = signup("metoggle1");
        // "Kind" is stored before the tab opens, and then the server is changed behind the tab's
        // back.
        post(cookie, "apiin/an", "personality", "Kind");
        openMe("metoggle1");
        post(cookie, "apiin/an", "personality", "Changed elsewhere");
        ViewGroup personality = me.findViewById(R.id.user_personality);
        personality.performClick();
        exEditComp editor = (exEditComp) personality.getChildAt(2);
        // The editor opens with the shown text, not the server's newer value, and the value view
        // is hidden while editing.
        assertEquals("Kind", editor.getText());
        assertFalse(personality.getChildAt(1).isShown());
        // Trimmed, the text equals the old value, so closing the editor removes it (2 children
        // again) and sends nothing.
        editor.setText("  Kind ");
        personality.performClick();
        assertEquals(2, personality.getChildCount());
        assertEquals("Kind", text(R.id.user_personality));
        assertTrue(personality.getChildAt(1).isShown());
        // a later real edit goes out; the unchanged one never did
        ViewGroup work = me.findViewById(R.id.user_work);
        work.performClick();
        ((exEditComp) work.getChildAt(2)).setText("Baker");
        work.performClick();
        assertTrue(waitFor(() -> call(() -> field(cookie, "Wrk")).equals("Baker")));
        // "Per" still holds the value from elsewhere even after the later Work edit went out, so
        // the unchanged personality was never sent.
        assertEquals("Changed elsewhere", field(cookie, "Per"));
        personality.performClick();
        // The editor can be opened again after a close that sent nothing.
        assertEquals(3, personality.getChildCount());
    }
}
