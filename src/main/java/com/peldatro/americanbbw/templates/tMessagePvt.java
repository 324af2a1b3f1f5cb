/*
 * Renders one message in a private conversation from an oMsg. It shows a placeholder avatar that
 * loadIcon replaces and that opens the author's profile, plus the text, date, author name and a
 * grid of private photo thumbnails. Each thumbnail is inflated from template_message_image, loaded
 * from images/private/, and opens PhotoZoomController on tap. When the message is unviewed and its
 * author differs from exApplication.userToken, bind posts its id to apiin/ct. bind must precede
 * loadIcon, isIconLoaded, getMsgID and getUsername, which read the fields it sets.
 */
package com.peldatro.americanbbw.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.MainActivity;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.interfaces.UserSession;
import com.peldatro.americanbbw.controllers.PhotoZoomController;
import com.peldatro.americanbbw.image.ImageLoader;
import com.peldatro.americanbbw.objects.oMsg;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.DrawableCache;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.widgets.exTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class tMessagePvt extends LinearLayout implements UserSession {
    private oMsg message;
    private ImageView icon;

    public tMessagePvt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadIcon() {
        ProfileIcons.setProfileIcon(icon, message.mUsername);
    }

    public void bind(oMsg msg) {
        message = msg;

        icon = findViewById(R.id.icon);
        icon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_placeholder_user));
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openProfile(message.mUsername);
            }
        });

        exTextView msg_content = (exTextView) findViewById(R.id.msg_content);
        msg_content.setText(msg.mContent);

        TextView msg_date = (TextView) findViewById(R.id.msg_date);
        msg_date.setText(CommonUtils.formatDateTime(msg.mCreate));

        TextView msg_user = (TextView) findViewById(R.id.msg_user);
        msg_user.setText(CommonUtils.capitalize(msg.mUsername));

        GridLayout photo_box = (GridLayout) findViewById(R.id.photo_box);
        // Cleared first so that binding another message replaces the old thumbnails instead of
        // appending to them, and a message without photos shows none.
        photo_box.removeAllViews();
        if (!TextUtils.isEmpty(msg.mPhotos)) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // mPhotos holds names joined by '-'. Empty pieces are skipped, so "a--b" adds only two
            // thumbnails.
            for (final String photo : msg.mPhotos.split("-")) {
                if (!TextUtils.isEmpty(photo)) {
                    // With attachToRoot false, inflate returns the ImageView itself, which the
                    // cast needs; with true it would return the grid. The view is then added to
                    // the grid by hand.
                    ImageView img_photo = (ImageView) inflater.inflate(R.layout.template_message_image, photo_box, false);
                    photo_box.addView(img_photo);
                    ImageLoader.loadImage(img_photo, "images/private/", photo);
                    img_photo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tapped view is the thumbnail itself. Its drawable at tap time
                            // goes to the zoom screen together with the captured photo name.
                            ImageView img_photo = (ImageView) v;

                            MainActivity.getRouter().pushController(RouterTransaction.with(new PhotoZoomController("images/private/", photo, img_photo.getDrawable()))
                                    .pushChangeHandler(new HorizontalChangeHandler())
                                    .popChangeHandler(new HorizontalChangeHandler()));
                        }
                    });
                }
            }
        }

        // Only unviewed messages whose author differs from exApplication.userToken trigger the
        // post. Objects.equals also handles a null mUsername without throwing.
        if (!msg.mViewed && !Objects.equals(msg.mUsername, exApplication.userToken)) {
            Map<String, String> post = new HashMap<>();
            post.put("id", msg.mId + "");
            RequestHelper.postRequest(post, "apiin/ct");
        }
	}

	@Override
	public boolean isIconLoaded() {
		// Loaded means a non-null avatar drawable that is not equal to the placeholder.
		return (icon.getDrawable() != null &&
		!Objects.equals(icon.getDrawable(), DrawableCache.getDrawable2(R.drawable.ic_placeholder_user)));
	}

	public int getMsgID() {
		return message.mId;
	}

	@Override
	public String getUsername() {
		return message.mUsername;
	}
}
