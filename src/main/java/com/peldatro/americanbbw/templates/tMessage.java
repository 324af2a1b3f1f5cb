/*
 * Fills a message list row from an oMsg and a direction flag. The row shows a placeholder avatar
 * later replaced by loadIcon, a new-message marker, a sender or recipient label, the text, a photo
 * count and the creation time. The stored oMsg backs getData, getUsername and the icon lookup.
 */
package com.peldatro.americanbbw.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.interfaces.UserSession;
import com.peldatro.americanbbw.objects.oMsg;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.DrawableCache;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.widgets.exCircleImage;
import com.peldatro.americanbbw.widgets.exTextView;

import java.util.Objects;

/**
 * Message list row. bind must run before loadIcon, isIconLoaded, getData or getUsername.
 */
public class tMessage extends LinearLayout implements UserSession {
    private oMsg message;
    private exCircleImage icon;

    public tMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Prefixes the capitalized name with "from " when incoming is true and with "to " otherwise.
     * For example, incoming false with sender bob gives "to " followed by the capitalized name.
     */
    private static String formatSender(String sender, boolean incoming) {
        return (incoming ? "from " : "to ") + CommonUtils.capitalize(sender);
    }

    @Override
    public void loadIcon() {
        ProfileIcons.setProfileIcon(icon, message.mUsername);
    }

    public void bind(oMsg msg, boolean incoming) {
        message = msg;

        icon = (exCircleImage) findViewById(R.id.msg_icon);
        icon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_placeholder_user));

        // The new marker is shown only for unviewed incoming messages.
        TextView msg_new = findViewById(R.id.msg_new);
        msg_new.setVisibility(!message.mViewed && incoming ? VISIBLE : GONE);

        TextView msg_user = findViewById(R.id.msg_user);
        msg_user.setText(formatSender(message.mUsername, incoming));

        exTextView msg_content = findViewById(R.id.msg_content);
        msg_content.setText(msg.mContent);

        TextView msg_photo = findViewById(R.id.msg_photos);

        // The count is the number of non-empty pieces of mPhotos split on '-'. For example,
        // "a-b--c" splits into a, b, an empty piece and c, and shows 3. A null or empty mPhotos
        // shows 0.
        if (TextUtils.isEmpty(message.mPhotos))
            msg_photo.setText("0");
        else {
            String[] photos = message.mPhotos.split("-");
            int photos_numb = 0;

            for (int i = 0; i < photos.length; i++) {
                if (!TextUtils.isEmpty(photos[i])) {
                    photos_numb++;
                }
            }

            msg_photo.setText(String.valueOf(photos_numb));
        }

        TextView msg_date = findViewById(R.id.msg_date);
        msg_date.setText(CommonUtils.formatDateTime(msg.mCreate));
    }

    @Override
    public boolean isIconLoaded() {
        // Loaded means a non-null avatar drawable that is not equal to the placeholder.
        return (icon.getDrawable() != null &&
                !Objects.equals(icon.getDrawable(), DrawableCache.getDrawable2(R.drawable.ic_placeholder_user)));
    }

    public oMsg getData() {
        return message;
    }

    @Override
    public String getUsername() {
        return message.mUsername;
    }
}
