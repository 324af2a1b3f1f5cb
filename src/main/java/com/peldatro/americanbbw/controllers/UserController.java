/*
 * Shows another member's profile, their public photos and a count of their locked private photos.
 * On first attach it reads the cached profile, public photo list and private count from FileStore.
 * For each one it binds the cached data when present and usable, and otherwise sends a server
 * request whose response is shown and written back to the cache. The inner PublicPhotos and
 * PrivatePhotos classes fill the two thumbnail rows and share the controller's root view and
 * userName. bindProfile fills the detail rows and wires the like, message, report and reload
 * buttons; reload reruns all three requests.
 */
package com.peldatro.americanbbw.controllers;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.MainActivity;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.objects.oGeo;
import com.peldatro.americanbbw.objects.oLiker;
import com.peldatro.americanbbw.tabs.tabFavLiked;
import com.peldatro.americanbbw.templates.tThumbnail;
import com.peldatro.americanbbw.util.BundleBuilder;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.GeoOptions;
import com.peldatro.americanbbw.util.LoaderUtils;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.util.TextFilter;
import com.peldatro.americanbbw.widgets.AlertHelper;
import com.peldatro.americanbbw.widgets.SnackbarHelper;
import com.peldatro.americanbbw.widgets.exImageRotator;
import com.peldatro.americanbbw.widgets.exTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserController extends Controller {

    private CoordinatorLayout root;
    private String userName;
    private exImageRotator reloadButton;
    private exImageRotator likeButton;
    private TextView nameView;
    private ViewGroup box;
    private PublicPhotos publicPhotos;
    private PrivatePhotos privatePhotos;
    /**
     * Copied from the profile by bindProfile and reused later when a like builds an oLiker and
     * when the profile is passed to ProfileIcons.
     */
    private String gender;
    private String age;
    private String sexuality;
    private String status;
    private String city;
    private boolean hasIcon;
    /**
     * The like state is never stored separately: it is read back by comparing the heart's current
     * drawable with this exact object.
     */
    private Drawable likedIcon;
    private Drawable unlikedIcon;
    /**
     * Set on the first attach only, so later attaches refresh the heart from the cache instead of
     * reloading everything.
     */
    private boolean profileRequested = false;
    private Toolbar toolbar;
    private AppBarLayout appBar;

    public UserController(Bundle args) {
        super(args);
        // The name is read back from the bundle here, so a controller rebuilt from its saved
        // arguments still knows whose profile to show.
        this.userName = args.getString("name");
    }

    public UserController(String userName) {
        this(new BundleBuilder(new Bundle()).putString("name", userName).getBundle());
    }

    /**
     * Fills the public thumbnail row, either from cached JSON or from a server request, and
     * updates the public count label.
     */
    public class PublicPhotos {

        private ViewGroup container;
        private LayoutInflater inflater;
        /**
         * Set while a request is in flight so repeated reload taps send no duplicate; both
         * callbacks clear it.
         */
        private boolean loading = false;
        private JSONArray photos;

        public PublicPhotos(ViewGroup view) {
            container = view;
            inflater = LayoutInflater.from(container.getContext());
        }

        /**
         * Malformed JSON is ignored and leaves the row as it was; valid JSON is appended, because
         * showPhotos does not clear the container.
         */
        public void setPhotosJson(String json) {
            try {
                showPhotos(new JSONArray(json));
            } catch (JSONException ignored) {
            }
        }

        public void loadPublicPhotos() {
            if (!loading) {
                loading = true;
                // Clearing first keeps the freshly loaded thumbnails from being appended after the
                // old ones.
                container.removeAllViews();
                LoaderUtils.showImageLoader(container, true);
                Map<String, String> data = new HashMap<>();
                data.put("name", userName);
                // On success the raw response is both rendered and cached, so the next open of
                // this profile can skip the request.
                ApiRequest request = new ApiRequest("apiin/co", data, response -> {
                    LoaderUtils.showImageLoader(container, false);
                    loading = false;
                    publicPhotos.setPhotosJson(response);
                    FileStore.savePublic(response, userName);
                }, error -> {
                    LoaderUtils.showImageLoader(container, false);
                    loading = false;
                    RequestHelper.showVolleyError(container, error);
                });
                RequestHelper.addRequest(request);
            }
        }

        /**
         * Each element becomes a tThumbnail that is added to the row before its JSON is read, and
         * an element that fails to parse is skipped. The count shows the array length, so a
         * three-element array gives "(3)".
         */
        public void showPhotos(JSONArray photos) {
            this.photos = photos;
            for (int i = 0; i < photos.length(); i++) {
                try {
                    tThumbnail thumbnail = (tThumbnail) inflater.inflate(R.layout.template_thumbnail, container, false);
                    container.addView(thumbnail);
                    JSONObject photo = photos.getJSONObject(i);
                    thumbnail.bindData(photo, "images/public/");
                    // The listener reads user and image names back from the clicked thumbnail, so
                    // one lambda serves every thumbnail.
                    thumbnail.setOnClickListener(view -> {
                        tThumbnail target = (tThumbnail) view;
                        // Pushed on MainActivity's router with horizontal transitions in both
                        // directions.
                        MainActivity.getRouter().pushController(RouterTransaction.with(new PhotoDetailController(target.getUserName(), target.getImageName(),"images/public/"))
                                .pushChangeHandler(new HorizontalChangeHandler())
                                .popChangeHandler(new HorizontalChangeHandler()));
                    });
                } catch (JSONException ignored) {
                }
            }
            TextView countView = root.findViewById(R.id.public_photo_count);
            countView.setText("(" + photos.length() + ")");
        }
    }

    /**
     * Shows one locked thumbnail per private photo. Only a count is known, so no images are
     * loaded.
     */
    public class PrivatePhotos {

        private ViewGroup container;
        private LayoutInflater inflater;
        private boolean loading = false;

        public PrivatePhotos(ViewGroup view) {
            container = view;
            inflater = LayoutInflater.from(container.getContext());
        }

        /**
         * Same guard and clearing as the public loader; the response is cached whether or not it
         * turns out to be numeric.
         */
        public void loadPrivatePhotos() {
            if (!loading) {
                loading = true;
                container.removeAllViews();
                LoaderUtils.showImageLoader(container, true);
                Map<String, String> data = new HashMap<>();
                data.put("name", userName);
                ApiRequest request = new ApiRequest("apiin/cr", data, response -> {
                    LoaderUtils.showImageLoader(container, false);
                    loading = false;
                    showPrivatePhotos(response);
                    FileStore.savePrivate(response, userName);
                }, error -> {
                    LoaderUtils.showImageLoader(container, false);
                    loading = false;
                    RequestHelper.showVolleyError(container, error);
                });
                RequestHelper.addRequest(request);
            }
        }

        /**
         * Non-numeric input changes nothing. For "4" the row is rebuilt with four locked
         * thumbnails, the label reads "(4)" and the count is cached again.
         */
        public void showPrivatePhotos(String response) {
            // The response holds only the number of private photos
            if (CommonUtils.isNumeric(response)) {
                // Cleared here as well because the cached path calls this method directly, without
                // loadPrivatePhotos clearing first.
                container.removeAllViews();
                int count = Integer.parseInt(response);
                for (int i = 0; i < count; i++) {
                    View view = inflater.inflate(R.layout.template_thumbnail_locked, container, false);
                    container.addView(view);
                    // Tapping a locked thumbnail explains that access must be asked for;
                    // confirming opens a message to this user.
                    view.setOnClickListener(view1 -> {
                        AlertHelper.show2(container.getContext(), R.drawable.ic_warning_red, "Access Denied", "To view private photos, please Write to this user for access permission.", true);
                        AlertHelper.setCancelText("No");
                        AlertHelper.setConfirmButton("Yes", () -> {
                            Navigator.openMessage(userName, null, false);
                        });
                    });
                }
                TextView countView = root.findViewById(R.id.pvt_photo_count);
                countView.setText("(" + count + ")");
                FileStore.savePrivate(response, userName);
            }
        }
    }

    /**
     * Sends "_user" with the name. A parseable body is bound and cached; a body that is not a JSON
     * object is taken to mean the profile is gone, so a note is shown and the screen closes.
     */
    private void loadProfile() {
        Map<String, String> data = new HashMap<>();
        data.put("_user", userName);
        ApiRequest request = new ApiRequest("apiin/dt", data, response -> {
            reloadButton.stopRotating();
            LoaderUtils.showLoader(box, false);
            try {
                JSONObject profile = new JSONObject(response);
                bindProfile(profile);
                FileStore.writeFileAsync(userName, response);
            } catch (JSONException e) {
                // Anchored above this screen, which leaves at once, so the message stays in sight.
                SnackbarHelper.showAlert(getActivity().findViewById(android.R.id.content), "The profile of " + CommonUtils.capitalize(userName) + " does not exist any more.");
                getActivity().onBackPressed();
            }
        }, error -> {
            // Both callbacks stop the spinner and hide the box loader, otherwise a failed request
            // would leave them running.
            reloadButton.stopRotating();
            LoaderUtils.showLoader(box, false);
            // bindProfile has not run when nothing was cached, so reload is wired here for a retry.
            reloadButton.setOnClickListener(this::onClick);
            RequestHelper.showVolleyError(root, error);
        });
        RequestHelper.addRequest(request);
    }

    /**
     * Each row is a LinearLayout whose second child holds the value. A row with fewer children
     * returns null from getChildAt and is left untouched.
     */
    private void setRowText(LinearLayout row, String text) {
        TextView textView = (TextView) row.getChildAt(1);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Handlers are wired before any field is read, so the buttons work even if a key is missing. A
     * missing key throws JSONException, which stops the remaining rows, the heart state and the
     * ProfileIcons update.
     */
    private void bindProfile(JSONObject profile) {
        reloadButton.stopRotating();
        LoaderUtils.showLoader(box, false);
        try {
            reloadButton.setOnClickListener(this::onClick);
            // Toggle the like state on the server, in the liked tab and in the cached profile
            likeButton.setOnClickListener(view -> {
                // This is the state after the tap. If the black heart is showing, isLiked is true:
                // "apiin/bu" is posted, the user is added to the liked tab if it exists, "1" is
                // cached and the red heart is set. Tapping again reverses each step.
                boolean isLiked = !Objects.equals(likeButton.getDrawable(), likedIcon);
                Map<String, String> data = new HashMap<>();
                data.put("name", userName);
                String value;
                if (isLiked) {
                    RequestHelper.postRequest(data, "apiin/bu");
                    if (tabFavLiked.getInstance() != null) {
                        // Built from the fields bindProfile filled below, which are already set by
                        // the time a user can tap.
                        tabFavLiked.getInstance().addLiker(new oLiker(0, userName, hasIcon, age, gender, sexuality, status, city));
                    }
                    value = "1";
                } else {
                    RequestHelper.postRequest(data, "apiin/bv");
                    if (tabFavLiked.getInstance() != null) {
                        tabFavLiked.getInstance().removeLiker(userName);
                    }
                    value = "0";
                }
                // Keeping the cached profile in step lets a later attach restore the right heart
                // from the cache.
                FileStore.updateFieldAsync(userName, "Lkd", value);
                setLiked(isLiked);
            });
            View message = root.findViewById(R.id.btn_message);
            message.setOnClickListener(view -> Navigator.openMessage(userName, null, false));
            View report = root.findViewById(R.id.btn_report);
            report.setOnClickListener(view -> getRouter().pushController(RouterTransaction.with(new ReportController("Type_Report", userName))
                    .pushChangeHandler(new HorizontalChangeHandler())
                    .popChangeHandler(new HorizontalChangeHandler())));
            // Stored in fields as well as shown, because the like handler and ProfileIcons need
            // them afterwards.
            gender = profile.getString("Gdr");
            hasIcon = profile.getBoolean("Icon");
            status = profile.getString("Sts");
            sexuality = profile.getString("Sex");
            ImageView genderIcon = root.findViewById(R.id.user_icon);
            ProfileIcons.setGenderIcon(genderIcon, userName, hasIcon, gender);
            exTextView userAge = root.findViewById(R.id.user_age);
            age = profile.getString("Age");
            userAge.setText(age);

            exTextView userStatus = root.findViewById(R.id.user_status);
            userStatus.setText(GeoOptions.getOptionLabelFromList(status, GeoOptions.getStatusOptions()));

            exTextView userGender = root.findViewById(R.id.user_gender);
            userGender.setText(GeoOptions.getOptionLabelFromList(gender, GeoOptions.getGenderOptions()));

            exTextView userSexuality = root.findViewById(R.id.user_sexuality);
            userSexuality.setText(GeoOptions.getOptionLabelFromList(profile.getString("Sex"), GeoOptions.getSexualityOptions()));

            exTextView userSmoke = root.findViewById(R.id.user_smoke);
            userSmoke.setText(GeoOptions.getOptionLabelFromList(profile.getString("Smk"), GeoOptions.getSmokeOptions()));

            exTextView userDrink = root.findViewById(R.id.user_drink);
            userDrink.setText(GeoOptions.getOptionLabelFromList(profile.getString("Drk"), GeoOptions.getDrinkOptions()));

            TextView userDrug = root.findViewById(R.id.user_drug);
            userDrug.setText(GeoOptions.getOptionLabelFromList(profile.getString("Drg"), GeoOptions.getDrugOptions()));

            // These three map codes through string-array resources instead of the option lists
            // used above.
            TextView userEthnics = root.findViewById(R.id.user_eth);
            userEthnics.setText(GeoOptions.getOptionLabel(profile.getString("Eth"), R.array.option_ethcs));
            TextView userIncome = root.findViewById(R.id.user_income);
            userIncome.setText(GeoOptions.getOptionLabel(profile.getString("Icm"), R.array.option_income));
            TextView userRlg = root.findViewById(R.id.user_religion);
            userRlg.setText(GeoOptions.getOptionLabel(profile.getString("Rlg"), R.array.option_religions));
            city = profile.getString("Cty");
            // The stored city value is parsed into an oGeo whose State and County fill the two
            // location rows.
            oGeo geo = GeoOptions.parseGeoIndex(city);
            exTextView userState = root.findViewById(R.id.user_state);
            userState.setText(geo.State);

            exTextView userCounty = root.findViewById(R.id.user_county);
            userCounty.setText(geo.County);

            setRowText((LinearLayout) root.findViewById(R.id.user_appearance), profile.getString("App"));
            setRowText((LinearLayout) root.findViewById(R.id.user_personality), profile.getString("Per"));
            setRowText((LinearLayout) root.findViewById(R.id.user_education), profile.getString("Edu"));
            setRowText((LinearLayout) root.findViewById(R.id.user_work), profile.getString("Wrk"));
            setRowText((LinearLayout) root.findViewById(R.id.user_interest), profile.getString("Ist"));
            setRowText((LinearLayout) root.findViewById(R.id.user_look), profile.getString("Lk4"));
            setRowText((LinearLayout) root.findViewById(R.id.user_other), profile.getString("Oth"));
            // Only the exact string "1" counts as liked; any other value shows the empty heart.
            setLiked(Objects.equals(profile.getString("Lkd"), "1"));
            ProfileIcons.addProfile(userName, age, gender, sexuality, status, city, hasIcon);
        } catch (JSONException ignored) {
        }
    }

    private void setLiked(boolean liked) {
        likeButton.setImageDrawable(liked ? likedIcon : unlikedIcon);
    }

    @Override
    public void onAttach(View view) {
        // No name, or a name equal to exApplication.userToken, closes the screen before anything
        // is loaded.
        if (TextUtils.isEmpty(userName) || exApplication.userToken.equals(userName)) {
            getActivity().onBackPressed();
            return;
        }
        if (!profileRequested) {
            profileRequested = true;
            // Names with reserved words and "support" get an alert and no request.
            // profileRequested is already set, so later attaches do not retry.
            if (TextUtils.isEmpty(userName) || !TextFilter.containsNoReservedWord(userName) || Objects.equals(userName, "support")) {
                SnackbarHelper.showAlert(box, "The profile of " + CommonUtils.capitalize(userName) + " does not exist.");
                return;
            }
            LoaderUtils.showLoader(box, true);
            // Use the cached data when present, otherwise fetch it from the server
            try {
                // get() waits for the executor task, so the cached text is available before
                // choosing between binding and loading. An interruption or a failed read skips all
                // three sections.
                String data = FileStore.getExecutor().submit(() -> FileStore.readFile(userName)).get();
                if (TextUtils.isEmpty(data)) {
                    loadProfile();
                } else {
                    try {
                        JSONObject profile = new JSONObject(data);
                        bindProfile(profile);
                    } catch (JSONException e) {
                        // A corrupt cached profile falls back to the server instead of leaving the
                        // screen blank.
                        loadProfile();
                    }
                }
                // The public list and the private count are each taken from the cache when present
                // and requested otherwise, independently of the profile.
                String photosData = FileStore.getExecutor().submit(() -> FileStore.readPublicData(userName)).get();
                if (!TextUtils.isEmpty(photosData)) {
                    publicPhotos.setPhotosJson(photosData);
                } else {
                    publicPhotos.loadPublicPhotos();
                }

                photosData = FileStore.getExecutor().submit(() -> FileStore.readPrivateData(userName)).get();
                if (!TextUtils.isEmpty(photosData)) {
                    privatePhotos.showPrivatePhotos(photosData);
                } else {
                    privatePhotos.loadPrivatePhotos();
                }
            } catch (InterruptedException | ExecutionException ignored) {
            }
        } else {
            // After the first attach only the heart is refreshed from the cache, and an
            // unparseable cache triggers a full profile reload.
            try {
                String data = FileStore.getExecutor().submit(() -> FileStore.readFile(userName)).get();
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject profile = new JSONObject(data);
                        setLiked(Objects.equals(profile.getString("Lkd"), "1"));
                    } catch (JSONException e) {
                        loadProfile();
                    }
                }
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The view tree is built once and the same root is returned on later calls, so bound data,
        // listeners and the inner helpers persist.
        if (root == null) {
            root = (CoordinatorLayout) inflater.inflate(R.layout.controller_user, container, false);
            reloadButton = root.findViewById(R.id.btn_reload);
            likeButton = root.findViewById(R.id.btn_like);
            nameView = root.findViewById(R.id.user_name);
            box = root.findViewById(R.id.box);
            ViewGroup publicPhotosContainer = root.findViewById(R.id.thumb_public);
            publicPhotos = new PublicPhotos(publicPhotosContainer);
            ViewGroup privatePhotosContainer = root.findViewById(R.id.thumb_private);
            privatePhotos = new PrivatePhotos(privatePhotosContainer);
            likedIcon = getResources().getDrawable(R.drawable.ic_heart_red, null);
            unlikedIcon = getResources().getDrawable(R.drawable.ic_heart_black, null);
            appBar = root.findViewById(R.id.appbar);
            toolbar = root.findViewById(R.id.toolbar);
            // Show the toolbar background only when the app bar is fully collapsed
            appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                    // The offset becomes negative while collapsing. With a scroll range of 300, an
                    // offset of -300 means fully collapsed and sets the header background, while
                    // -120 clears it.
                    if ((Math.abs(offset) - appBarLayout.getTotalScrollRange()) == 0) {
                        toolbar.setBackground(getResources().getDrawable(R.drawable.bg_header, null));
                    } else {
                        toolbar.setBackground(null);
                    }
                }
            });
            nameView.setText(CommonUtils.capitalize(userName));
            View back = root.findViewById(R.id.btn_back);
            back.setOnClickListener(view -> getActivity().onBackPressed());
        }
        return root;
    }

    /**
     * Taps are ignored while the spinner turns, so one reload runs at a time. The spinner is
     * stopped by the profile callbacks, not by the photo requests.
     */
    private void onClick(View view) {
        if (!reloadButton.isRotating()) {
            reloadButton.startRotating();
            LoaderUtils.showLoader(box, true);
            loadProfile();
            publicPhotos.loadPublicPhotos();
            privatePhotos.loadPrivatePhotos();
        }
    }
}
