/*
 * Shows and edits the signed-in user's own profile screen, which includes profile fields, an
 * avatar, a VIP badge and public and private photo grids. The first onUpdate call finds the child
 * views and wires the click handlers. It then fills the profile and both grids from the local
 * FileStore cache, and falls back to server requests when the cache is empty or unreadable, or
 * when a photo entry's "chk" is false. Spinner changes and free-text edits post the new value and
 * then patch the same key in the cached profile JSON, so the next start shows the edit without a
 * request. A static instance lets other screens reach this view to add or remove photos, apply an
 * avatar or set the VIP state. The two inner grid classes keep a JSONArray of photos in step with
 * the thumbnails, the saved photo file and the count label.
 */
package com.peldatro.americanbbw.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.MainActivity;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.adapters.SpinnerAdapter;
import com.peldatro.americanbbw.controllers.CropController;
import com.peldatro.americanbbw.controllers.MembershipController;
import com.peldatro.americanbbw.controllers.PhotoDetailController;
import com.peldatro.americanbbw.controllers.SettingController;
import com.peldatro.americanbbw.image.ImageLoader;
import com.peldatro.americanbbw.request.ApiRequest;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.DrawableCache;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.GeoOptions;
import com.peldatro.americanbbw.util.LoaderUtils;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.objects.oGeo;
import com.peldatro.americanbbw.templates.tThumbnail;
import com.peldatro.americanbbw.widgets.SnackbarHelper;
import com.peldatro.americanbbw.widgets.exEditComp;
import com.peldatro.americanbbw.widgets.exImageRotator;
import com.peldatro.americanbbw.widgets.exSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup is lazy: nothing is looked up until onUpdate runs. Every profile spinner reports to the
 * single onSelectionChanged method, which tells them apart by view id.
 */
public class tabMe extends CoordinatorLayout implements UpdateListener, com.peldatro.americanbbw.widgets.exSpinner.OnSelectionChangedListener {
    /**
     * Set by the constructor, so it always points at the most recently inflated tabMe, and
     * getInstance returns null before any is inflated.
     */
    private static tabMe instance = null;

    /**
     * Makes onUpdate do its setup, cache reads and handler wiring once per instance; later calls
     * return at once.
     */
    private boolean initialized = false;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private TextView userName;
    /**
     * Both grids stay null until onUpdate creates them, so addPublicPhoto, addPrivatePhoto and
     * removePhoto need onUpdate to have run first.
     */
    public PrivatePhotoGrid privatePhotos;
    public PublicPhotoGrid publicPhotos;
    public exImageRotator vipIcon;
    private exImageRotator reloadButton;
    private ImageView iconView;

    private exSpinner ageSpinner;
    private exSpinner statusSpinner;
    private exSpinner genderSpinner;
    private exSpinner sexualitySpinner;
    private exSpinner smokeSpinner;
    private exSpinner drinkSpinner;
    private exSpinner drugSpinner;
    private exSpinner ethnicitySpinner;
    private exSpinner religionSpinner;
    private exSpinner incomeSpinner;
    private exSpinner stateSpinner;
    private exSpinner countySpinner;

    private LinearLayout appearanceLayout;
    private LinearLayout personalityLayout;
    private LinearLayout educationLayout;
    private LinearLayout workLayout;
    private LinearLayout interestLayout;
    private LinearLayout lookForLayout;
    private LinearLayout otherLayout;
    /**
     * The two icons are swapped onto the right edge of a section title, so the title shows whether
     * that section is in edit mode (save icon) or not (edit icon).
     */
    private Drawable editIcon;
    private Drawable saveIcon;

    /**
     * True once the user has a custom avatar. While it is false, a gender change redraws the
     * default gender icon; applyIcon sets it so an uploaded avatar is not replaced.
     */
    private boolean hasIcon;
    /**
     * age holds the spinner label itself. The other option fields hold the codes stored in the
     * profile JSON, which bindProfile turns into labels with getOptionLabelFromList and
     * onSelectionChanged turns back with findIndexInArray.
     */
    private String age;
    private String status;
    private String gender;
    private String sexuality;
    private String smoking;
    private String drinking;
    private String drugs;
    private String ethnicity;
    private String religion;
    private String income;
    /**
     * state and county hold the names shown in the spinners, compared directly with the selected
     * items. toGeoIndices converts them back before they are posted.
     */
    private String state;
    private String county;

    /**
     * Current text of the free-text sections, read from the profile keys App, Per, Edu, Wrk, Ist,
     * Lk4 and Oth.
     */
    private String appearance;
    private String personality;
    private String education;
    private String work;
    private String interest;
    private String lookFor;
    private String otherInfo;

    /**
     * The R.id.box container that holds the profile controls and both photo grids. Its children's
     * visibility is switched by LoaderUtils around the profile load.
     */
    private ViewGroup box;
    /**
     * Built once and reused by later bindProfile calls, since the state list does not depend on
     * the profile.
     */
    private SpinnerAdapter stateAdapter;

    public tabMe(Context context, AttributeSet attrs) {
        super(context, attrs);

        instance = this;
    }

    /**
     * The layout must hold the title TextView at child 0 and the message TextView at child 1.
     * While editing, an exEditComp is added as child 2, and each click toggles between the two
     * modes by checking whether that child exists. bindProfile calls this on every bind, and each
     * call replaces the layout's click listener.
     */
    private void setupEditableField(LinearLayout layout, String message) {
        // getChildAt returns null when the layout has fewer than two children, so the text is only
        // set when a message view is present.
        TextView txtMessage = (TextView) layout.getChildAt(1);
        if (txtMessage != null)
            txtMessage.setText(message);

        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup container = (ViewGroup) view;
                TextView txtTitle = (TextView) container.getChildAt(0);
                TextView txtMessage = (TextView) container.getChildAt(1);
                exEditComp editMessage = (exEditComp) container.getChildAt(2);
                // The same fade-in is used for whichever view appears: the editor on entry and the
                // message on exit.
                Animation animation = AnimationUtils.loadAnimation(tabMe.getInstance().getContext(), R.anim.fade_in);

                // No child at index 2 means the section is not being edited, so this click enters
                // edit mode.
                if (editMessage == null) {
                    txtTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, saveIcon, null);
                    // The editor is inflated without attaching, then added last, so it lands at
                    // index 2, where the next click looks for it.
                    exEditComp editText = (exEditComp) LayoutInflater.from(tabMe.this.getContext()).inflate(R.layout.ex_edit_profile_more, container, false);
                    txtMessage.setVisibility(GONE);
                    container.addView(editText);

                    editText.startAnimation(animation);
                    // The editor starts with the current message, and the cursor is placed at its
                    // end.
                    editText.setText(txtMessage.getText().toString());
                    editText.setSelection(editText.getText().length());
                    CommonUtils.toggleKeyboard(view, false);
                } else {
                    CommonUtils.toggleKeyboard(view, true);
                    // Both texts are trimmed before comparison, so adding only spaces counts as no
                    // change. For example, "Hi" edited to "Hi  " sends nothing.
                    String message = txtMessage.getText().toString().trim();
                    String newMessage = editMessage.getText().trim();
                    String url = null;

                    // When the text is unchanged, no request or cache write is made and the label
                    // keeps its text, but the editor is still removed below.
                    if (!Objects.equals(message, newMessage)) {
                        String field = null, value = null;
                        Map<String, String> params = new HashMap<>();
                        // The container id picks the post parameter, the endpoint and the profile
                        // cache key. An id not listed here leaves url null, so nothing is sent or
                        // cached, but the label still takes the new text.
                        if (container.getId() == R.id.user_appearance) {
                            params.put("appearance", newMessage);
                            url = "apiin/aj";
                            // field is the key of this value in the cached profile JSON, and
                            // it matches what bindProfile reads. For example, "App" is written
                            // here and read back into appearance.
                            field = "App";
                            value = newMessage;
                        } else if (container.getId() == R.id.user_personality) {
                            params.put("personality", newMessage);
                            url = "apiin/an";
                            field = "Per";
                            value = newMessage;
                        } else if (container.getId() == R.id.user_education) {
                            params.put("education", newMessage);
                            url = "apiin/ak";
                            field = "Edu";
                            value = newMessage;
                        } else if (container.getId() == R.id.user_work) {
                            params.put("work", newMessage);
                            url = "apiin/al";
                            field = "Wrk";
                            value = newMessage;
                        } else if (container.getId() == R.id.user_look) {
                            params.put("look4", newMessage);
                            url = "apiin/ao";
                            field = "Lk4";
                            value = newMessage;
                        } else if (container.getId() == R.id.user_other) {
                            params.put("other", newMessage);
                            url = "apiin/ap";
                            field = "Oth";
                            value = newMessage;
                        } else if (container.getId() == R.id.user_interest) {
                            params.put("interest", newMessage);
                            url = "apiin/am";
                            field = "Ist";
                            value = newMessage;
                        }

                        // The cache is patched right after postRequest is called, and the label
                        // update below does not depend on any response from it.
                        if (url != null) {
                            RequestHelper.postRequest(params, url);

                            FileStore.updateFieldAsync(exApplication.userToken, field, value);
                        }
                        txtMessage.setText(newMessage);
                    }
                    // Removing the editor brings the layout back to two children, so the next
                    // click re-enters edit mode.
                    container.removeView(editMessage);
                    txtTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, editIcon, null);
                    txtMessage.setVisibility(VISIBLE);
                    txtMessage.startAnimation(animation);
                }
            }
        });
    }

    /**
     * A new adapter is built for the given state on each call, so counties of an earlier state are
     * dropped. With an empty selectCounty, the spinner's current item after the new adapter is set
     * is marked selected, which relies on the spinner reporting a non-null item. Otherwise the
     * given county is selected.
     */
    private void setupCounties(String state, String selectCounty) {
        ArrayList<String> counties = GeoOptions.getCountyNames(state);
        SpinnerAdapter countyAdapter = new SpinnerAdapter(tabMe.this.countySpinner, counties,
                this.getResources().getString(R.string.spinner_county),
                R.layout.spinner_textview_unborder,
                this.getResources().getString(R.string.font_user_description));
        tabMe.this.countySpinner.setAdapter(countyAdapter);

        if (TextUtils.isEmpty(selectCounty)) {
            Object county = tabMe.this.countySpinner.getSelectedItem();

            // This branch is taken when the state spinner changes, because onSelectionChanged
            // passes an empty county.
            countyAdapter.setSelected(county.toString());
        } else {
            tabMe.this.countySpinner.setSelected(selectCounty);
        }
    }

    /**
     * Every key is read before any view is touched, so a profile missing a key throws before the
     * UI changes, and the closing setChildrenVisibility call runs only if all steps succeed. The
     * same JSON comes from the server or from the cached file, and the cache keys written
     * elsewhere in this class must match these names.
     */
    private void bindProfile(JSONObject profile) {
        try {
            status = profile.getString("Sts");
            age = profile.getString("Age");
            gender = profile.getString("Gdr");
            sexuality = profile.getString("Sex");
            smoking = profile.getString("Smk");
            drinking = profile.getString("Drk");
            drugs = profile.getString("Drg");
            ethnicity = profile.getString("Eth");
            religion = profile.getString("Rlg");
            income = profile.getString("Icm");
            String city = profile.getString("Cty");
            appearance = profile.getString("App");
            personality = profile.getString("Per");
            education = profile.getString("Edu");
            work = profile.getString("Wrk");
            interest = profile.getString("Ist");
            lookFor = profile.getString("Lk4");
            otherInfo = profile.getString("Oth");
            hasIcon = profile.getBoolean("Icon");

            // Draws the avatar, or the default icon for the gender code when hasIcon is false.
            ProfileIcons.setGenderIcon(iconView, exApplication.userToken, hasIcon, gender);
            // Tapping the avatar opens the crop screen in avatar mode, and the result comes back
            // through applyIcon.
            iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPage(CropController.AVATAR_REQUEST);
                }
            });
            // On the first bind, each listener is attached only after its setSelected call, so the
            // starting selections are applied before this view listens.
            ageSpinner.setSelected(age);
            ageSpinner.setOnSelectionChangedListener(this);
            // Stored codes are turned into the labels the spinners show. Age skips this step
            // because it is stored as its label.
            statusSpinner.setSelected(GeoOptions.getOptionLabelFromList(status, GeoOptions.getStatusOptions()));
            statusSpinner.setOnSelectionChangedListener(this);
            genderSpinner.setSelected(GeoOptions.getOptionLabelFromList(gender, GeoOptions.getGenderOptions()));
            genderSpinner.setOnSelectionChangedListener(this);
            sexualitySpinner.setSelected(GeoOptions.getOptionLabelFromList(sexuality, GeoOptions.getSexualityOptions()));
            sexualitySpinner.setOnSelectionChangedListener(this);
            smokeSpinner.setSelected(GeoOptions.getOptionLabelFromList(smoking, GeoOptions.getSmokeOptions()));
            smokeSpinner.setOnSelectionChangedListener(this);
            drinkSpinner.setSelected(GeoOptions.getOptionLabelFromList(drinking, GeoOptions.getDrinkOptions()));
            drinkSpinner.setOnSelectionChangedListener(this);
            drugSpinner.setSelected(GeoOptions.getOptionLabelFromList(drugs, GeoOptions.getDrugOptions()));
            drugSpinner.setOnSelectionChangedListener(this);
            ethnicitySpinner.setSelected(GeoOptions.getOptionLabelFromList(ethnicity, GeoOptions.getArrayOptions(R.array.option_ethcs)));
            ethnicitySpinner.setOnSelectionChangedListener(this);
            religionSpinner.setSelected(GeoOptions.getOptionLabelFromList(religion, GeoOptions.getArrayOptions(R.array.option_religions)));
            religionSpinner.setOnSelectionChangedListener(this);
            incomeSpinner.setSelected(GeoOptions.getOptionLabelFromList(income, GeoOptions.getArrayOptions(R.array.option_income)));
            incomeSpinner.setOnSelectionChangedListener(this);

            // The single "Cty" value is parsed into both a state name and a county name.
            oGeo geo = GeoOptions.parseGeoIndex(city);

            state = geo.State;
            county = geo.County;

            if (stateAdapter == null) {
                ArrayList<String> states = GeoOptions.getStateNames();

                stateAdapter = new SpinnerAdapter(tabMe.this.stateSpinner,
                        states,
                        this.stateSpinner.getContext().getString(R.string.spinner_state),
                        R.layout.spinner_textview_unborder,
                        this.getResources().getString(R.string.font_user_description));

                stateSpinner.setAdapter(stateAdapter);
            }
            // The state is selected before setupCounties builds the matching county list, so the
            // county list follows the selected state.
            stateSpinner.setSelected(geo.State);
            stateSpinner.setOnSelectionChangedListener(this);

            // The stored county is passed so the saved county is selected instead of the spinner's
            // default.
            setupCounties(geo.State, geo.County);
            countySpinner.setOnSelectionChangedListener(this);

            // Each free-text section gets its current text and the click listener that toggles
            // editing.
            setupEditableField(appearanceLayout, appearance);
            setupEditableField(personalityLayout, personality);
            setupEditableField(educationLayout, education);
            setupEditableField(workLayout, work);
            setupEditableField(interestLayout, interest);
            setupEditableField(lookForLayout, lookFor);
            setupEditableField(otherLayout, otherInfo);

            // Undoes the setChildrenVisibility(box, true) made at the start of onUpdate, once the
            // profile is bound.
            LoaderUtils.setChildrenVisibility(box, false);
        } catch (JSONException e) {
        }
    }

    /**
     * Fetches the profile from the server. The reload button stops rotating on success and on
     * error. The exact reply "User_Not_Existing" shows an alert and logs the user out. Any other
     * reply is parsed and bound, and then the raw text is written as the cached profile, so a
     * reply that fails to parse is neither bound nor cached.
     */
    private void loadProfile() {
        RequestHelper.addRequest(new ApiRequest("apiin/aa", null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object data) {
                        reloadButton.stopRotating();
                        String response = (String) data;
                        if (Objects.equals(response, "User_Not_Existing")) {
                            SnackbarHelper.showAlert(instance,"Your profile does not exist any more.");
                            MainActivity.logoutUser(box);
                        } else {
                            try {
                                JSONObject profile = new JSONObject((String) data);

                                bindProfile(profile);
                                // The cache is written only after a successful parse, so the file
                                // always holds text that parsed as a JSON object.
                                FileStore.writeFileAsync(exApplication.userToken, (String) data);
                            } catch (JSONException e) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        RequestHelper.showVolleyError(instance, error);
                        reloadButton.stopRotating();
                    }
                }));
    }

    /**
     * Shows a loading image, then sets the VIP badge from the reply. "true" in any letter case
     * gives the VIP icon and sets adsReady; any other text gives the guest icon and clears it. On
     * error the badge is hidden and adsReady keeps its old value; setVipStatus makes the badge
     * visible again.
     */
    private void loadVipStatus() {
        vipIcon.showLoadingImage(R.drawable.ic_loader_black);
        RequestHelper.addRequest(new ApiRequest("apiin/dw", null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        boolean show;

                        if (((String) response).toLowerCase().equals("true")) {
                            vipIcon.stopRotating();
                            vipIcon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_vip_upgrade_one));
                            show = true;
                        } else {
                            vipIcon.stopRotating();
                            vipIcon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_vip_guest));
                            show = false;
                        }
                        exApplication.adsReady = show;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        vipIcon.setVisibility(GONE);
                        RequestHelper.showVolleyError(instance, error);
                    }
                }));
    }

    public static tabMe getInstance() {
        return instance;
    }

    /**
     * Shows the new bitmap at once, marks hasIcon so later gender changes leave the avatar alone,
     * and stores "true" under "Icon" in the cached profile, which bindProfile reads back with
     * getBoolean. It then reloads the avatar image from the icons path for the user token.
     */
    public void applyIcon(Bitmap icon) {
        iconView.setImageBitmap(icon);
        hasIcon = true;
        FileStore.updateFieldAsync(exApplication.userToken, "Icon", String.valueOf(true));
        ImageLoader.reloadImage(iconView, "images/icons/", exApplication.userToken);
    }

    /**
     * Spinner labels are converted to option indices before they are compared with the stored
     * code. Only a real change is posted, and field and value collect the cache update performed at
     * the end. Age and gender write the cache directly instead.
     */
    @Override
    public void onSelectionChanged(exSpinner spinner) {
        int spinnerId = spinner.getId();
        String selectedText = spinner.getSelectedItem().toString();
        Map<String, String> params = null;
        String field = null;
        String value = null;

        // Age is compared and posted as the raw spinner text, since no index mapping is used for
        // it.
        if (spinnerId == R.id.user_age) {
            if (!Objects.equals(age, selectedText)) {
                age = selectedText;

                params = new HashMap<>();
                params.put("age", age);
                RequestHelper.postRequest(params, "apiin/ab");

                // Age is written to the cache here, so field stays null and the shared cache write
                // at the end is skipped for this branch.
                FileStore.updateFieldAsync(exApplication.userToken, "Age", selectedText);
            }
        } else if (spinnerId == R.id.user_status) {
            // If the label maps back to the code already in status, for example because the same
            // option was chosen again, nothing is posted or cached.
            String str = GeoOptions.findIndexInArray(R.array.option_status, selectedText);
            if (!Objects.equals(status, str)) {
                status = str;

                params = new HashMap<>();
                params.put("status", status);
                RequestHelper.postRequest(params, "apiin/ac");

                field = "Sts";
                value = str;
            }
        } else if (spinnerId == R.id.user_gender) {
            String str = GeoOptions.findIndexInArray(R.array.option_gender, selectedText);

            if (!Objects.equals(gender, str)) {
                gender = str;

                params = new HashMap<>();
                params.put("gender", gender);
                RequestHelper.postRequest(params, "apiin/ad");

                // Gender is cached directly, like age, because the icon update below follows in
                // the same branch.
                String userToken = exApplication.userToken;
                FileStore.updateFieldAsync(userToken, "Gdr", str);

                // The gender icon is redrawn only when there is no custom avatar, so an uploaded
                // avatar stays.
                if (!hasIcon)
                    ProfileIcons.setGenderIcon(iconView, userToken, hasIcon, gender);
            }
        } else if (spinnerId == R.id.user_sexuality) {
            String str = GeoOptions.findIndexInArray(R.array.option_sexuality, selectedText);
            if (!Objects.equals(str, sexuality)) {
                sexuality = str;

                params = new HashMap<>();
                params.put("sex", sexuality);
                RequestHelper.postRequest(params, "apiin/ae");

                field = "Sex";
                value = str;
            }
        } else if (spinnerId == R.id.user_drink) {
            String str = GeoOptions.findIndexInArray(R.array.option_drink, selectedText);
            if (!Objects.equals(str, drinking)) {
                drinking = str;

                params = new HashMap<>();
                params.put("drink", drinking);
                RequestHelper.postRequest(params, "apiin/af");

                field = "Drk";
                value = str;
            }
        } else if (spinnerId == R.id.user_smoke) {
            String str = GeoOptions.findIndexInArray(R.array.option_smoke, selectedText);
            if (!Objects.equals(str, smoking)) {
                smoking = str;

                params = new HashMap<>();
                params.put("smoke", smoking);
                RequestHelper.postRequest(params, "apiin/ag");

                field = "Smk";
                value = str;
            }
        } else if (spinnerId == R.id.user_drug) {
            String str = GeoOptions.findIndexInArray(R.array.option_drug, selectedText);
            if (!Objects.equals(str, drugs)) {
                drugs = str;

                params = new HashMap<>();
                params.put("drug", drugs);
                RequestHelper.postRequest(params, "apiin/ah");

                field = "Drg";
                value = str;
            }
        } else if (spinnerId == R.id.user_eth) {
            String str = GeoOptions.findIndexInArray(R.array.option_ethcs, selectedText);
            if (!Objects.equals(str, ethnicity)) {
                ethnicity = str;

                params = new HashMap<>();
                params.put("eth", ethnicity);
                RequestHelper.postRequest(params, "apiin/dm");

                field = "Eth";
                value = str;
            }
        } else if (spinnerId == R.id.user_religion) {
            String str = GeoOptions.findIndexInArray(R.array.option_religions, selectedText);
            if (!Objects.equals(str, religion)) {
                religion = str;

                params = new HashMap<>();
                params.put("rlg", religion);
                RequestHelper.postRequest(params, "apiin/dn");

                field = "Rlg";
                value = str;
            }
        } else if (spinnerId == R.id.user_income) {
            String str = GeoOptions.findIndexInArray(R.array.option_income, selectedText);
            if (!Objects.equals(str, income)) {
                income = str;

                params = new HashMap<>();
                params.put("icm", income);
                RequestHelper.postRequest(params, "apiin/dp");

                field = "Icm";
                value = str;
            }
        } else if (spinnerId == R.id.user_state) {
            // A state change posts nothing. It only records the name, marks it in the adapter and
            // rebuilds the counties with no preset, and the save happens when the county spinner
            // then reports a selection.
            if (!Objects.equals(stateSpinner.getSelectedItem().toString(), state)) {
                state = stateSpinner.getSelectedItem().toString();

                stateSpinner.setAdapterSelected(state);
                setupCounties(state, "");
            }
        } else if (spinnerId == R.id.user_county) {
            // Posts when either the state or the county differs from what is stored. Both are
            // converted to indices, and both indices are sent in one request.
            if (!Objects.equals(state, stateSpinner.getSelectedItem().toString()) ||
                    !Objects.equals(county, countySpinner.getSelectedItem().toString())) {
                county = countySpinner.getSelectedItem().toString();

                oGeo geo = GeoOptions.toGeoIndices(state, county);

                params = new HashMap<>();
                params.put("state", geo.State);
                params.put("city", geo.County);
                RequestHelper.postRequest(params, "apiin/ai");

                // Only geo.County is cached under "Cty", and bindProfile passes that one value to
                // parseGeoIndex to recover both names.
                FileStore.updateFieldAsync(exApplication.userToken, "Cty", geo.County);
            }
        }

        // Store the changed option value in the local profile cache
        if (field != null) {
            FileStore.updateFieldAsync(exApplication.userToken, field, value);
        }
    }

    /**
     * Only the exact category strings "images/private/" and "images/public/" match; any other
     * value changes nothing. For example, a count of 3 shows "(3)". The label is looked up through
     * the static instance.
     */
    public void setPhotoCount(String imageCat, int count) {
        TextView textView = null;

        if (Objects.equals(imageCat, "images/private/")) {
            textView = (TextView) instance.findViewById(R.id.pvt_photo_count);
        } else if (Objects.equals(imageCat, "images/public/")) {
            textView = (TextView) instance.findViewById(R.id.public_photo_count);
        }

        if (textView != null) {
            textView.setText("(" + String.valueOf(count) + ")");
        }
    }

    /**
     * The thumbnails whose image name matches are removed from the grid, list and count for that
     * category.
     */
    public void removePhoto(String imageCat, String imageName) {
        // An unknown category is ignored. Each grid also updates its saved file and count.
        if ("images/public/".equals(imageCat))
            publicPhotos.removePhotoByName(imageName);
        else if ("images/private/".equals(imageCat))
            privatePhotos.removePhotoByName(imageName);
    }

    public void addPublicPhoto(JSONObject photo) {
        publicPhotos.addPhoto(photo);
    }

    /**
     * Uses the same two badge images and the same adsReady rule as loadVipStatus, and also
     * re-shows a badge that a failed load hid.
     */
    public void setVipStatus(boolean isVip) {
        vipIcon.setVisibility(VISIBLE);
        int iconId;

        if (isVip) {
            iconId = R.drawable.ic_vip_upgrade_one;
        } else {
            iconId = R.drawable.ic_vip_guest;
        }

        vipIcon.setImageDrawable(DrawableCache.getDrawable2(iconId));
        exApplication.adsReady = isVip;
    }

    /**
     * pageId is passed to CropController as is. The callers here pass AVATAR_REQUEST,
     * PUBLIC_REQUEST or PRIVATE_REQUEST, and the screen slides in and out horizontally.
     */
    public void openPage(int pageId) {
        MainActivity.getRouter().pushController(RouterTransaction
                .with(new CropController(pageId))
                .pushChangeHandler(new HorizontalChangeHandler())
                .popChangeHandler(new HorizontalChangeHandler()));
    }

    public void addPrivatePhoto(JSONObject photo) {
        privatePhotos.addPhoto(photo);
    }

    /**
     * The order matters: views and grids are looked up before the cache is bound, because
     * bindProfile and the grid calls use them. Each cache file is read on the FileStore executor,
     * but future.get blocks this thread until the read ends. An interrupted or failed read jumps
     * to the final catch and skips every later step.
     */
    @Override
    public void onUpdate() {
        if (!initialized) {
            initialized = true;
            box = instance.findViewById(R.id.box);
            // Switches the box children's visibility for the loading phase; bindProfile switches
            // it back once the profile is bound.
            LoaderUtils.setChildrenVisibility(box, true);
        } else {
            return;
        }

        // Get controls
        userName = instance.findViewById(R.id.user_name);
        userName.setText(CommonUtils.capitalize(exApplication.userToken));
        appBar = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // The bar counts as collapsed only when the offset's absolute value equals the
                // full scroll range. For example, with a range of 300, an offset of -300 gives the
                // header background, and -299 clears it.
                if (Math.abs(offset) - appBarLayout.getTotalScrollRange() == 0) {
                    //  Collapsed
                    toolbar.setBackground(getResources().getDrawable(R.drawable.bg_header, null));
                } else {
                    //Expanded
                    toolbar.setBackground(null);
                }
            }
        });

        ageSpinner = box.findViewById(R.id.user_age);
        statusSpinner = box.findViewById(R.id.user_status);
        genderSpinner = box.findViewById(R.id.user_gender);
        sexualitySpinner = box.findViewById(R.id.user_sexuality);
        smokeSpinner = box.findViewById(R.id.user_smoke);
        drinkSpinner = box.findViewById(R.id.user_drink);
        drugSpinner = box.findViewById(R.id.user_drug);
        ethnicitySpinner = box.findViewById(R.id.user_eth);
        religionSpinner = box.findViewById(R.id.user_religion);
        incomeSpinner = box.findViewById(R.id.user_income);
        stateSpinner = box.findViewById(R.id.user_state);
        countySpinner = box.findViewById(R.id.user_county);

        appearanceLayout = box.findViewById(R.id.user_appearance);
        personalityLayout = box.findViewById(R.id.user_personality);
        educationLayout = box.findViewById(R.id.user_education);
        workLayout = box.findViewById(R.id.user_work);
        interestLayout = box.findViewById(R.id.user_interest);
        lookForLayout = box.findViewById(R.id.user_look);
        otherLayout = box.findViewById(R.id.user_other);

        reloadButton = (exImageRotator) instance.findViewById(R.id.btn_reload);
        iconView = instance.findViewById(R.id.user_icon);
        vipIcon = instance.findViewById(R.id.img_vip);

        // The grids are created here, so the public fields become non-null only after this point.
        LinearLayout layout = box.findViewById(R.id.thumb_private);
        privatePhotos = new PrivatePhotoGrid(layout);

        layout = box.findViewById(R.id.thumb_public);
        publicPhotos = new PublicPhotoGrid(layout);

        // The two title icons are loaded once and shared by every editable section.
        editIcon = getResources().getDrawable(R.drawable.ic_edit_black, null);
        saveIcon = getResources().getDrawable(R.drawable.ic_save_black, null);
        // End get controls

        // Assign event handler
        vipIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.getRouter().pushController(RouterTransaction
                        .with(new MembershipController())
                        .pushChangeHandler(new HorizontalChangeHandler())
                        .popChangeHandler(new HorizontalChangeHandler()));
            }
        });
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while the button is rotating, so a reload in progress is not
                // started twice. A reload refreshes the profile, both photo grids and the VIP
                // state.
                if (!reloadButton.isRotating()) {
                    tabMe.this.loadProfile();
                    publicPhotos.loadPhotos();
                    privatePhotos.loadPhotos();
                    loadVipStatus();
                }
            }
        });
        instance.findViewById(R.id.btn_setting).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getRouter().pushController(RouterTransaction
                        .with(new SettingController())
                        .pushChangeHandler(new HorizontalChangeHandler())
                        .popChangeHandler(new HorizontalChangeHandler()));
            }
        });

        // End assign event handler
        try {
            Future<String> future = FileStore.getExecutor().submit(new Callable<String>() {
                @Override
                public String call() {
                    return FileStore.readFile(exApplication.userToken);
                }
            });
            String fileContent = future.get();
            JSONArray photos;

            // An empty or unparsable cached profile falls back to a server request instead.
            if (!TextUtils.isEmpty(fileContent)) {
                try {
                    JSONObject jCache = new JSONObject(fileContent);
                    bindProfile(jCache);
                } catch (JSONException e) {
                    loadProfile();
                }
            } else loadProfile();

            future = FileStore.getExecutor().submit(new Callable<String>() {
                @Override
                public String call() {
                    return FileStore.readOwnPublic();
                }
            });
            fileContent = future.get();

            if (!TextUtils.isEmpty(fileContent)) {
                try {
                    photos = new JSONArray(fileContent);

                    // A single cached photo whose "chk" is false makes the whole list load from
                    // the server. For example, [{"chk":true},{"chk":false}] triggers loadPhotos.
                    // An entry without "chk" throws, which also leads to loadPhotos through the
                    // catch.
                    boolean isLoadReq = false;
                    for (int i = 0; i < photos.length(); i++) {
                        if (!photos.getJSONObject(i).getBoolean("chk")) {
                            isLoadReq = true;
                            break;
                        }
                    }

                    if (isLoadReq)
                        publicPhotos.loadPhotos();
                    else
                        publicPhotos.showPhotos(photos);

                } catch (JSONException e) {
                    publicPhotos.loadPhotos();
                }
            } else {
                publicPhotos.loadPhotos();
            }

            future = FileStore.getExecutor().submit(new Callable<String>() {
                @Override
                public String call() {
                    return FileStore.readOwnPrivate();
                }
            });
            fileContent = future.get();

            // Same rule as the public list, applied to the cached private photo list.
            if (!TextUtils.isEmpty(fileContent)) {
                try {
                    photos = new JSONArray(fileContent);
                    boolean isLoadReq = false;
                    for (int i = 0; i < photos.length(); i++) {
                        if (!photos.getJSONObject(i).getBoolean("chk")) {
                            isLoadReq = true;
                            break;
                        }
                    }

                    if (isLoadReq)
                        privatePhotos.loadPhotos();
                    else
                        privatePhotos.showPhotos(photos);
                } catch (JSONException e) {
                    privatePhotos.loadPhotos();
                }
            } else {
                privatePhotos.loadPhotos();
            }
            // No request is made here. The badge reflects the last known VIP state held in
            // adsReady.
            if (exApplication.adsReady)
                vipIcon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_vip_upgrade_one));
            else
                vipIcon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_vip_guest));

        } catch (InterruptedException | ExecutionException e) {
        }

    }

    /**
     * The container holds an "add photo" tile first, followed by one thumbnail per photo. photos
     * holds the same list and is saved to the own-public file after each change. photos stays null
     * until showPhotos runs, so addPhoto needs a prior showPhotos.
     */
    public class PublicPhotoGrid {
        /**
         * Blocks overlapping loads. It is reset on success and on error, so a failed load can be
         * retried.
         */
        private boolean loading = false;
        private JSONArray photos;
        private ViewGroup container;
        private LayoutInflater inflater;

        public PublicPhotoGrid(ViewGroup container) {
            this.container = container;
            this.inflater = LayoutInflater.from(container.getContext());
        }

        /**
         * The count is photos.length(), so the add tile is not counted.
         */
        private void notifyPhotoCount() {
            String fileContent = photos.toString();
            FileStore.saveOwnPublic(fileContent);
            tabMe.this.setPhotoCount("images/public/", photos.length());
        }

        private void addThumbnail(JSONObject photo) {
            // The inflater is taken again from the outer view's context on each thumbnail.
            inflater = LayoutInflater.from(tabMe.this.getContext());
            tThumbnail thumbnail = (tThumbnail) inflater.inflate(R.layout.template_thumbnail,
                    container,
                    false);

            container.addView(thumbnail);
            thumbnail.bindData(photo, "images/public/");
            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tThumbnail photo = (tThumbnail) v;
                    MainActivity.getRouter().pushController(RouterTransaction
                            .with(new PhotoDetailController(photo.getUserName(),
                                    photo.getImageName(),
                                    "images/public/"))
                            .pushChangeHandler(new HorizontalChangeHandler())
                            .popChangeHandler(new HorizontalChangeHandler()));
                }
            });
        }

        /**
         * The container is cleared, including the add tile, before the loader shows; showPhotos
         * adds the tile back when the reply arrives.
         */
        public void loadPhotos() {
            if (!loading) {
                loading = true;

                container.removeAllViews();
                LoaderUtils.showImageLoader(container, true);
                RequestHelper.addRequest(new ApiRequest("apiin/ar", null,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object data) {
                                LoaderUtils.showImageLoader(container, false);
                                loading = false;
                                parsePhotos((String) data);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LoaderUtils.showImageLoader(container, false);
                                loading = false;
                                RequestHelper.showVolleyError(instance, error);
                            }
                        }));
            }
        }

        /**
         * A reply that is not a JSON array is dropped, and photos keeps its previous value.
         */
        public void parsePhotos(String response) {
            try {
                showPhotos(new JSONArray(response));
            } catch (JSONException e) {
            }
        }

        /**
         * Appends to the container without clearing it, so callers run it on an empty container:
         * after loadPhotos cleared it, or on the fresh grid in onUpdate. photos keeps the same
         * array, so later adds and removes change it in place. Entries that are not objects are
         * skipped. For example, 3 photo objects give 4 children and the label "(3)".
         */
        public void showPhotos(JSONArray data) {
            photos = data;
            tThumbnail toAdd = (tThumbnail) inflater.inflate(R.layout.template_thumbnail,
                    container,
                    false);

            container.addView(toAdd);
            toAdd.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_photo_add));
            toAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabMe.this.openPage(CropController.PUBLIC_REQUEST);
                }
            });

            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject photo = data.getJSONObject(i);
                    addThumbnail(photo);
                } catch (JSONException e) {
                }
            }
            notifyPhotoCount();
        }

        /**
         * The new photo goes after the existing thumbnails, is appended to photos, and is then
         * saved and counted.
         */
        public void addPhoto(JSONObject photo) {
            addThumbnail(photo);
            photos.put(photo);
            notifyPhotoCount();
        }

        /**
         * The name must be non-null. photos, the cached file and the count follow the views, so a
         * later add does not bring the removed photo back.
         */
        public void removePhotoByName(String name) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);

                if ((child instanceof tThumbnail) &&
                        name.equals(((tThumbnail) child).getImageName())) {
                    container.removeView(child);
                }
            }
            if (photos != null) {
                // The loop runs backwards so that remove(i) shifts only entries already checked.
                // Entries are matched by their "fNa" value.
                for (int i = photos.length() - 1; i >= 0; i--)
                    if (photos.optJSONObject(i) != null && name.equals(photos.optJSONObject(i).optString("fNa")))
                        photos.remove(i);
                notifyPhotoCount();
            }
        }
    }

    /**
     * Works the same way as the public grid, but uses the private endpoint, the "images/private/"
     * category, the own-private file and the private request when adding a photo.
     */
    public class PrivatePhotoGrid {
        private boolean loading = false;
        private JSONArray photos;
        private ViewGroup container;
        private LayoutInflater inflater;

        public PrivatePhotoGrid(ViewGroup container) {
            this.container = container;
            this.inflater = LayoutInflater.from(container.getContext());
        }

        private void notifyPhotoCount() {
            String fileContent = photos.toString();
            FileStore.saveOwnPrivate(fileContent);
            tabMe.this.setPhotoCount("images/private/", photos.length());
        }

        private void addThumbnail(JSONObject photo) {
            inflater = LayoutInflater.from(tabMe.this.getContext());
            tThumbnail thumbnail = (tThumbnail) inflater.inflate(R.layout.template_thumbnail,
                    container,
                    false);

            container.addView(thumbnail);
            thumbnail.bindData(photo, "images/private/");
            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tThumbnail photo = (tThumbnail) v;
                    MainActivity.getRouter().pushController(RouterTransaction
                            .with(new PhotoDetailController(photo.getUserName(),
                                    photo.getImageName(),
                                    "images/private/"))
                            .pushChangeHandler(new HorizontalChangeHandler())
                            .popChangeHandler(new HorizontalChangeHandler()));
                }
            });
        }

        public void loadPhotos() {
            if (!loading) {
                loading = true;

                container.removeAllViews();
                LoaderUtils.showImageLoader(container, true);
                RequestHelper.addRequest(new ApiRequest("apiin/at", null,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object data) {
                                LoaderUtils.showImageLoader(container, false);
                                loading = false;
                                // The reply goes through the outer privatePhotos field, which
                                // refers to this same grid once onUpdate has assigned it.
                                tabMe.this.privatePhotos.parsePhotos((String) data);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LoaderUtils.showImageLoader(container, false);
                                loading = false;
                                RequestHelper.showVolleyError(instance, error);
                            }
                        }));
            }
        }

        public void parsePhotos(String response) {
            try {
                showPhotos(new JSONArray(response));
            } catch (JSONException e) {
            }
        }

        /**
         * Same as the public showPhotos: it adds the add tile and then the thumbnails, and saves
         * and counts the list. For example, an empty array leaves only the add tile and shows
         * "(0)".
         */
        public void showPhotos(JSONArray data) {
            photos = data;
            tThumbnail toAdd = (tThumbnail) inflater.inflate(R.layout.template_thumbnail,
                    container,
                    false);

            container.addView(toAdd);
            toAdd.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_photo_add));
            toAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabMe.this.openPage(CropController.PRIVATE_REQUEST);
                }
            });

            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject photo = data.getJSONObject(i);
                    addThumbnail(photo);
                } catch (JSONException e) {
                }
            }
            notifyPhotoCount();
        }

        /**
         * Needs showPhotos to have set photos first. The thumbnail and the array entry are added
         * before the file is saved.
         */
        public void addPhoto(JSONObject photo) {
            addThumbnail(photo);
            photos.put(photo);
            notifyPhotoCount();
        }

        /**
         * The name must be non-null. photos, the cached file and the count follow the views, so a
         * later add does not bring the removed photo back.
         */
        public void removePhotoByName(String name) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);

                if ((child instanceof tThumbnail) &&
                        name.equals(((tThumbnail) child).getImageName())) {
                    container.removeView(child);
                }
            }
            if (photos != null) {
                // The loop runs backwards so each removal leaves the unchecked lower indexes in
                // place. Entries are matched by "fNa" against the name.
                for (int i = photos.length() - 1; i >= 0; i--)
                    if (photos.optJSONObject(i) != null && name.equals(photos.optJSONObject(i).optString("fNa")))
                        photos.remove(i);
                notifyPhotoCount();
            }
        }
    }
}
