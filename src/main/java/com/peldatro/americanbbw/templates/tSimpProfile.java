/*
 * Fills a compact profile row from either an oLiker or an oSimpProfile. The two bind overloads run
 * the same steps on fields of the same names. Each one sets a gender-aware icon, the capitalized
 * username, a slash-joined line of status, age, gender and sexuality labels from GeoOptions, and
 * the formatted county. It also stores the username for getUsername.
 */
package com.peldatro.americanbbw.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.objects.oLiker;
import com.peldatro.americanbbw.objects.oSimpProfile;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.GeoOptions;
import com.peldatro.americanbbw.util.ProfileIcons;

public class tSimpProfile extends RelativeLayout {
    private String username;

    public tSimpProfile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(oLiker data) {
        ImageView user_icon = (ImageView)findViewById(R.id.user_icon);
        ProfileIcons.setGenderIcon(user_icon, data.mUsername, data.mIcon, data.mGender);

        TextView user_name = (TextView)findViewById(R.id.user_name);
        username = data.mUsername;
        user_name.setText(CommonUtils.capitalize(username));

        TextView user_info = (TextView)findViewById(R.id.user_info);
        String status = GeoOptions.getOptionLabelFromList(data.mStatus, GeoOptions.getStatusOptions());

        // A status label containing "prefer" is dropped along with its separator; any other label
        // is followed by a slash. So age 30 with status label S gives "S/30/...", while the
        // dropped case starts with "30/".
        if (status.indexOf("prefer") >= 0) {
            status = "";
        } else {
            status = status + "/";
        }

        user_info.setText(status + data.mAge+
                "/" + GeoOptions.getOptionLabelFromList(data.mGender, GeoOptions.getGenderOptions()) +
                "/" + GeoOptions.getOptionLabelFromList(data.mSexuality, GeoOptions.getSexualityOptions()));

        TextView user_location = (TextView)findViewById(R.id.user_location);

        user_location.setText(GeoOptions.formatGeo(data.mCounty));
    }

    public void bind(oSimpProfile data) {
        ImageView user_icon = (ImageView)findViewById(R.id.user_icon);
        ProfileIcons.setGenderIcon(user_icon, data.mUsername, data.mIcon, data.mGender);

        TextView user_name = (TextView)findViewById(R.id.user_name);
        username = data.mUsername;
        user_name.setText(CommonUtils.capitalize(username));

        TextView user_info = (TextView)findViewById(R.id.user_info);
        String status = GeoOptions.getOptionLabelFromList(data.mStatus, GeoOptions.getStatusOptions());

        // Same status rule as the oLiker overload: a label containing "prefer" is left out, and
        // any other label gets a trailing slash.
        if (status.indexOf("prefer") >= 0) {
            status = "";
        } else {
            status = status + "/";
        }

        user_info.setText(status + data.mAge+
                "/" + GeoOptions.getOptionLabelFromList(data.mGender, GeoOptions.getGenderOptions()) +
                "/" + GeoOptions.getOptionLabelFromList(data.mSexuality, GeoOptions.getSexualityOptions()));

        TextView user_location = (TextView)findViewById(R.id.user_location);

        user_location.setText(GeoOptions.formatGeo(data.mCounty));
    }

    public String getUsername() {
        // null until one of the bind overloads has run.
        return username;
    }
}
