/*
 * Renders one gallery photo card from an oGallery: the public image, an optional description, the
 * owner name and avatar, like and comment counts, and a like toggle. Taps on the photo, like
 * count, comment count and comment icon push PhotoZoomController, PhotoLikersController or
 * PhotoCommentsController onto the MainActivity router. These pushes use horizontal transitions in
 * both directions. The like toggle posts to the server, flips the thumb drawable, plays a scale
 * animation and records the new state through tabGallery.getInstance().setLiked. setLikeCount,
 * setCmtCount and setLikeDrawable let outside code refresh the card after bind.
 */
package com.peldatro.americanbbw.templates;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.MainActivity;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.interfaces.UserSession;
import com.peldatro.americanbbw.controllers.PhotoCommentsController;
import com.peldatro.americanbbw.controllers.PhotoLikersController;
import com.peldatro.americanbbw.controllers.PhotoZoomController;
import com.peldatro.americanbbw.image.ImageLoader;
import com.peldatro.americanbbw.objects.oGallery;
import com.peldatro.americanbbw.tabs.tabGallery;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.DrawableCache;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.widgets.SnackbarHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Gallery photo card. The setters and isIconLoaded use views found in bind, so they must not be
 * called before bind.
 */
public class tGalleryItem extends LinearLayout implements UserSession {
    /**
     * Outer-instance reference that the like listener passes to SnackbarHelper as the anchor view.
     */
    private tGalleryItem self = this;
    private ImageView photoIcon;
    private ImageView likeThumb;
    private ImageView userIcon;
    private TextView likesView;
    private TextView commentsView;
    private Animation likeAnimation;
    private oGallery gallery;
    /**
     * Time of the last accepted like tap on this card. It is null until the first one, and bind
     * does not reset it.
     */
    private Date lastLikeTime;

    public tGalleryItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadIcon() {
        ProfileIcons.setProfileIcon(userIcon, gallery.mUser);
    }

    public void setLikeCount(int likeCount) {
        // The empty-string prefix turns the int into text. Passing the int straight to setText
        // would select the overload that treats it as a string resource id.
        likesView.setText("" + likeCount);
    }

    public void bind(oGallery data) {
        gallery = data;

        photoIcon = findViewById(R.id.photo);
        String picture = gallery.mName;

        ImageLoader.loadImage(photoIcon, "images/public/", picture);
        photoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getRouter().pushController(RouterTransaction.with(new PhotoZoomController("images/public/", gallery.mName, photoIcon.getDrawable()))
                        .pushChangeHandler(new HorizontalChangeHandler())
                        .popChangeHandler(new HorizontalChangeHandler()));
            }
        });

        TextView description = findViewById(R.id.desc);

        // A null or empty description hides the view entirely. The else branch makes it visible
        // again when the card is rebound to a photo that has one.
        if (TextUtils.isEmpty(gallery.mContent))
            description.setVisibility(View.GONE);
        else {
            description.setVisibility(View.VISIBLE);
            description.setText(gallery.mContent);
        }

        TextView username = findViewById(R.id.username);
        username.setText(CommonUtils.capitalize(gallery.mUser));
        username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openProfile(gallery.mUser);
            }
        });

        likeThumb = findViewById(R.id.thumb);
        // The starting thumb state comes from tabGallery's record for this photo, looked up by the
        // id's string form.
        likeThumb.setImageDrawable(tabGallery.getInstance().isLiked("" + gallery.mID)
                ? DrawableCache.getDrawable2(R.drawable.ic_like_yes)
                : DrawableCache.getDrawable2(R.drawable.ic_like_no_black));
        likeThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects taps within 10000 ms of the last accepted one and shows an alert
                // instead. For example, a tap 4 s after the previous one only shows the alert,
                // while one 12 s after goes through.
                if (lastLikeTime != null && (new Date().getTime() - lastLikeTime.getTime()) < 10000) {
                    SnackbarHelper.showAlert(self, "Please wait for awhile before trying to like/unlike this photo again.");
                    return;
                }

                // The timestamp is set before the drawable check, so even a tap whose icon matches
                // neither state below starts a new wait.
                lastLikeTime = new Date();

                // The current drawable decides the direction. The not-liked drawable means like:
                // post to apiin/bb and set status to true. The liked drawable means unlike: post
                // to apiin/bc and leave status false. The thumb switches right after postRequest
                // is called, without reading any response here.
                boolean status = false;
                Drawable currentIcon = likeThumb.getDrawable();

                if (Objects.equals(currentIcon, DrawableCache.getDrawable2(R.drawable.ic_like_no_black))) {
                    status = true;
                    Map<String,String> post = new HashMap<>();
                    post.put("id", gallery.mID+"");
                    RequestHelper.postRequest(post, "apiin/bb");

                    likeThumb.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_like_yes));
                    likeThumb.startAnimation(likeAnimation);
                } else if (Objects.equals(currentIcon, DrawableCache.getDrawable2(R.drawable.ic_like_yes))) {
                    Map<String,String> post = new HashMap<>();
                    post.put("id", gallery.mID+"");
                    RequestHelper.postRequest(post, "apiin/bc");

                    likeThumb.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_like_no_black));
                    likeThumb.startAnimation(likeAnimation);
                }

                // status stays false when the icon matched neither drawable, so that case is
                // recorded as not liked too.
                tabGallery.getInstance().setLiked(gallery.mID, status);
            }
        });

        likesView = findViewById(R.id.likes);
        likesView.setText(gallery.mLikers+"");
        likesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the count text currently on screen, which setLikeCount may have changed
                // since bind.
                MainActivity.getRouter().pushController(RouterTransaction.with(new PhotoLikersController(gallery.mID+"", likesView.getText().toString()))
                        .pushChangeHandler(new HorizontalChangeHandler())
                        .popChangeHandler(new HorizontalChangeHandler()));
            }
        });

        commentsView = findViewById(R.id.comments);
        commentsView.setText(gallery.mCmts+"");
        commentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getRouter().pushController(RouterTransaction.with(new PhotoCommentsController(gallery.mID+"", commentsView.getText().toString(), null))
                        .pushChangeHandler(new HorizontalChangeHandler())
                        .popChangeHandler(new HorizontalChangeHandler()));
            }
        });

        ImageView commentIcon = findViewById(R.id.comments_icon);
        commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getRouter().pushController(RouterTransaction.with(new PhotoCommentsController(gallery.mID+"", commentsView.getText().toString(), null))
                        .pushChangeHandler(new HorizontalChangeHandler())
                        .popChangeHandler(new HorizontalChangeHandler()));
            }
        });

        userIcon = findViewById(R.id.user_icon);
        userIcon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_placeholder_user));

        // Loaded at the end of bind. The like listener reads it only on a tap, by which time it is
        // set.
        likeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_enlarge);
    }

    @Override
    public boolean isIconLoaded() {
        // Loaded means the avatar holds a non-null drawable that is not equal to the placeholder
        // set in bind.
        return (userIcon.getDrawable() != null &&
                !Objects.equals(userIcon.getDrawable(), DrawableCache.getDrawable2(R.drawable.ic_placeholder_user)));
    }

    public int getPhotoID() {
        return gallery.mID;
    }

    @Override
    public String getUsername() {
        return gallery.mUser;
    }

    public void setCmtCount(int comment_count) {
        commentsView.setText("" + comment_count);
    }

    public void setLikeDrawable(boolean status) {
        // true selects the liked drawable and false the not-liked one. These are the same two
        // drawables the like listener compares against to pick its next action.
        likeThumb.setImageDrawable(status ? DrawableCache.getDrawable2(R.drawable.ic_like_yes) : DrawableCache.getDrawable2(R.drawable.ic_like_no_black));
    }
}
