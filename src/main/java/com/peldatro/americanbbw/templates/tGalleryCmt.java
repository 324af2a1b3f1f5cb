/*
 * Fills a gallery comment row from an oGalleryComment with the author name, comment text and
 * formatted date. It also shows an avatar that starts as a placeholder and is replaced by
 * loadIcon. Both the avatar and the name open the author's profile through Navigator. The comment
 * object stored by bind is the one source for getCmtID, getUsername and the icon lookup.
 */
package com.peldatro.americanbbw.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.interfaces.UserSession;
import com.peldatro.americanbbw.objects.oGalleryComment;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.DrawableCache;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.widgets.exTextView;

import java.util.Objects;

/**
 * Gallery comment row. bind must run before loadIcon, isIconLoaded, getCmtID or getUsername, which all
 * read fields it sets.
 */
public class tGalleryCmt extends LinearLayout implements UserSession {
    private ImageView userIcon;
    private oGalleryComment comment;

    public tGalleryCmt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadIcon() {
        ProfileIcons.setProfileIcon(userIcon, comment.mUser);
    }

    /**
     * Looks up every child view on each call, so the row can be rebound to another comment. The
     * click listeners read the comment field when tapped, so they follow the latest bind.
     */
    public void bind(oGalleryComment data) {
        comment = data;

        userIcon = (ImageView)findViewById(R.id.user_icon);
        // This placeholder is the drawable isIconLoaded compares against.
        userIcon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_placeholder_user));
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openProfile(comment.mUser);
            }
        });

        TextView userName = (TextView)findViewById(R.id.user_name);
        userName.setText(CommonUtils.capitalize(comment.mUser));
        userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openProfile(comment.mUser);
            }
        });

        exTextView user_comment = (exTextView)findViewById(R.id.user_comment);
        user_comment.setText(comment.mContent);

        TextView user_date = (TextView)findViewById(R.id.user_date);
        user_date.setText(CommonUtils.formatDateTime(comment.mDate));
    }

    @Override
    public boolean isIconLoaded() {
        // True only once the avatar holds a non-null drawable that is not equal to the placeholder
        // set in bind.
        return (userIcon.getDrawable() != null &&
                !Objects.equals(userIcon.getDrawable(), DrawableCache.getDrawable2(R.drawable.ic_placeholder_user)));
    }

    public int getCmtID() {
        return comment.mID;
    }

    @Override
    public String getUsername() {
        return comment.mUser;
    }
}
