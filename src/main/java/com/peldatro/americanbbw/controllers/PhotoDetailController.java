/*
 * Shows one user's public or private photos full screen, with a strip of thumbnails below, using
 * the list that FileStore keeps for that user and type. onChangeEnded parses that list into the
 * photos array and inflates one tThumbnail per entry, in the same order. It then wires the
 * listeners and opens the photo named in the arguments. Thumbnail taps, flings and deletions go
 * through animateToThumbnail and showThumbnail, which keep currentIndex and currentThumbnail in
 * step with the strip. Likes, comments and deletions edit the photos array in place, post to the
 * server through RequestHelper and save a serialized copy on the FileStore executor; owner-only
 * actions compare userId with exApplication.userToken.
 */
package com.peldatro.americanbbw.controllers;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.image.ImageLoader;
import com.peldatro.americanbbw.tabs.tabGallery;
import com.peldatro.americanbbw.tabs.tabMe;
import com.peldatro.americanbbw.templates.tThumbnail;
import com.peldatro.americanbbw.util.BundleBuilder;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.DrawableCache;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.widgets.AlertHelper;
import com.peldatro.americanbbw.widgets.exHeader;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives onCommentAdded from the PhotoCommentsController that openComments pushes, so the
 * comment count here follows comments added on that screen.
 */
public class PhotoDetailController extends Controller implements PhotoCommentsController.OnCommentAddedListener {
    private exHeader header;
    /**
     * Raw JSON text of the user's photo list as read from FileStore; it stays null for a type that
     * is neither private nor public.
     */
    private String jsonData;

    private ViewGroup rootView;

    private PhotoView photoView;
    private LinearLayout thumbContainer;
    private HorizontalScrollView scroller;
    private TextView descText;
    private TextView likeCountText;
    private TextView commentCountText;
    private ImageView commentIcon;
    private ImageView likeIcon;
    private LinearLayout actionBox;

    /**
     * Position of currentThumbnail among thumbContainer's children. navigate and
     * deleteCurrentPhoto rely on the two staying in step, and showThumbnail is where both are
     * updated.
     */
    private int currentIndex;
    private tThumbnail currentThumbnail;

    private LayoutInflater inflater;
    private Animation likeAnimation;

    /**
     * Owner of the photos shown. It equals exApplication.userToken when the signed-in user views
     * their own photos, which unlocks deletion and hides the like and comment panel for entries
     * whose chk flag is false.
     */
    private String userId;
    private String photoId;
    /**
     * Either "images/public/" or "images/private/" in the branches below; it is also the folder
     * path handed to ImageLoader in showPhotoByName.
     */
    private String photoType;
    /**
     * Parsed photo list, in the same order as the thumbnails. Likes, comments and deletions edit
     * this copy before it is saved back.
     */
    private JSONArray photos;

    /**
     * Expects the keys "user", "photo" and "type". RETAIN_DETACH keeps the view across detach, so
     * the references cached in onChangeEnded stay valid and that setup runs once per view.
     */
    public PhotoDetailController(Bundle bundle) {
        this.userId = bundle.getString("user");
        this.photoId = bundle.getString("photo");
        this.photoType = bundle.getString("type");

        setRetainViewMode(RetainViewMode.RETAIN_DETACH);
    }

    public PhotoDetailController(String user, String photo, String type) {
        this(new BundleBuilder(new Bundle())
                .putString("user", user)
                .putString("photo", photo)
                .putString("type", type)
                .getBundle()
        );
    }

    /**
     * Returns the ID that the likers and comments screens act on, or an empty string, which their
     * callers treat as "do nothing". Another user's photo always yields its ID. One's own photo
     * yields it only when its data has chk set to true; a missing or non-boolean chk falls into
     * the catch and yields empty.
     */
    private String currentImageId() {
        if (currentThumbnail != null) {
            try {
                if (!this.userId.equals(exApplication.userToken) || currentThumbnail.getData().getBoolean("chk"))
                    return currentThumbnail.getImageID();
            } catch (JSONException e) {
            }
        }

        return "";
    }

    /**
     * Moves from the current thumbnail to the tapped one, using the tapped view's position in the
     * strip as its index.
     */
    private void onThumbnailClicked(View view) {
        if (view instanceof tThumbnail) {
            tThumbnail newThumbnail = (tThumbnail) view;
            animateToThumbnail(currentThumbnail, currentIndex, newThumbnail, thumbContainer.indexOfChild(newThumbnail));
        }
    }

    /**
     * Sets an exit animation on the photo and swaps in the new one when it ends. Direction follows
     * the indices: going from index 2 to 5 uses left_out here and right_in in showThumbnail, while
     * going from 5 to 2 uses right_out and left_in. With no current thumbnail there is nothing to
     * animate away, so the new one is shown at once.
     */
    private void animateToThumbnail(final tThumbnail oldThumbnail, final int oldIndex, final tThumbnail newThumbnail, final int newIndex) {
        if (oldThumbnail == null) {
            showThumbnail(oldThumbnail, oldIndex, newThumbnail, newIndex);
        } else {
            Animation exitAnimation;

            if (oldIndex > newIndex)
                exitAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.right_out_now);
            else
                exitAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.left_out_now);

            exitAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    showThumbnail(oldThumbnail, oldIndex, newThumbnail, newIndex);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Clears the old thumbnail's highlight before the swap; showThumbnail sets it on the
            // new one.
            oldThumbnail.setBackground(false);
            photoView.setAnimation(exitAnimation);
        }
    }

    /**
     * Fills the like count, comment count, description and like icon from one photo entry. The
     * panel is shown for another user's photos and for own photos whose chk is true; otherwise it
     * is hidden and the description emptied. A null entry hides both, and a missing key aborts
     * partway through, leaving whatever was already set.
     */
    private void showPhotoInfo(JSONObject data) {
        if (data != null) {
            try {
                if (!this.userId.equals(exApplication.userToken) || data.getBoolean("chk")) {
                    actionBox.setVisibility(View.VISIBLE);
                    likeCountText.setText(data.getString("lCo"));
                    commentCountText.setText(data.getString("cCo"));
                    String des = data.getString("fDe");

                    if (TextUtils.isEmpty(des)) {
                        descText.setVisibility(View.GONE);
                    } else {
                        descText.setVisibility(View.VISIBLE);
                        descText.setText(data.getString("fDe"));
                    }

                    // The icon reflects tabGallery's like record for this fID. The like click
                    // handler reads this icon back to decide whether to like or unlike.
                    if (tabGallery.getInstance().isLiked(data.getString("fID"))) {
                        likeIcon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_like_yes));
                    } else {
                        likeIcon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_like_no_white));
                    }
                } else {
                    actionBox.setVisibility(View.GONE);
                    descText.setText("");
                }

            } catch (JSONException e) {
            }
        } else {
            actionBox.setVisibility(View.GONE);
            descText.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the comments screen for the shown photo, handing it the current count text and this
     * controller as listener so onCommentAdded can update the count. Does nothing when
     * currentImageId returns empty.
     */
    private void openComments() {
        String imageId = currentImageId();

        if (!TextUtils.isEmpty(imageId)) {
            getRouter().pushController(RouterTransaction.with(new PhotoCommentsController(imageId, commentCountText.getText().toString(), this))
                    .pushChangeHandler(new HorizontalChangeHandler())
                    .popChangeHandler(new HorizontalChangeHandler())
            );
        }
    }

    /**
     * Puts the new photo on screen and makes it current. A thumbnail that already holds a drawable
     * is reused; otherwise ImageLoader fetches the image by path and name. Callers that pass null
     * and 0 for the old side always get right_in, since 0 is never greater than a valid index.
     */
    private void showThumbnail(final tThumbnail oldThumbnail, final int oldIndex, final tThumbnail newThumbnail, final int newIndex) {
        if (newThumbnail.getImageDrawable() == null)
            ImageLoader.loadImage(photoView, newThumbnail.getPath(), newThumbnail.getImageName());
        else
            photoView.setImageDrawable(newThumbnail.getImageDrawable());

        Animation appearAnimation;

        if (oldIndex > newIndex)
            appearAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.left_in_now);
        else
            appearAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.right_in_now);

        photoView.setAnimation(appearAnimation);

        newThumbnail.setBackground(true);

        // Private photos keep the info panel hidden, as set up in onChangeEnded.
        if (photoType.equals("images/public/")) {
            showPhotoInfo(newThumbnail.getData());
        }

        // scroll the thumbnail strip to the shown thumbnail
        scroller.scrollTo((int) newThumbnail.getX(), 0);

        // navigate, deleteCurrentPhoto, currentImageId and the click handlers all read these two
        // fields, so every change of the shown photo has to pass through here.
        currentIndex = newIndex;
        currentThumbnail = newThumbnail;
    }

    /**
     * Steps one thumbnail left or right and stops at either end. With five thumbnails, "right"
     * from index 4 returns without change, as does "left" from index 0. Any other string is
     * ignored.
     */
    private void navigate(String direction) {
        int newIndex;
        switch (direction) {
            case "left":
                if (currentIndex > 0) {
                    newIndex = currentIndex - 1;
                } else
                    return;
                break;
            case "right":
                if (currentIndex < (thumbContainer.getChildCount() - 1)) {
                    newIndex = currentIndex + 1;
                } else
                    return;
                break;
            default:
                return;
        }

        tThumbnail newThumbnail = (tThumbnail) thumbContainer.getChildAt(newIndex);
        animateToThumbnail(currentThumbnail, currentIndex, newThumbnail, newIndex);
    }

    /**
     * Deletes the shown photo once the user confirms. It removes the photo's entry from photos by
     * fID, saves the list, posts the ID to the server, tells tabMe to drop the photo and removes
     * its thumbnail. It proceeds only when a thumbnail is current, reports itself selected and has
     * a non-empty ID.
     */
    private void deleteCurrentPhoto() {
        if (currentThumbnail != null && currentThumbnail.isSelected()) {
            String imageId;
            try {
                imageId = currentThumbnail.getImageID();

                if (!TextUtils.isEmpty(imageId)) {
                    for (int i = 0; i < this.photos.length(); ++i) {
                        JSONObject o = this.photos.getJSONObject(i);
                        if (Objects.equals(o.getString("fID"), imageId)) {
                            this.photos.remove(i);
                        }
                    }

                    // Serialized here, so later changes on this thread can't race the save.
                    final String data = photos.toString();
                    FileStore.getExecutor().submit(new Runnable() {
                        @Override
                        public void run() {
                            if (photoType.equals("images/public/")) {
                                FileStore.savePublic(data, userId);
                            } else if (photoType.equals("images/private/")) {
                                FileStore.savePrivate(data, userId);
                            }
                        }
                    });

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", imageId);
                    // The server call is sent without waiting for a reply; the local list and
                    // strip change regardless of its outcome.
                    RequestHelper.postRequest(params, "apiin/cq2");

                    tabMe.getInstance().removePhoto(photoType, currentThumbnail.getImageName());
                    // The thumbnail is removed at currentIndex, so that index must still match
                    // currentThumbnail at this point.
                    thumbContainer.removeViewAt(currentIndex);

                    // With no photos left, the screen is emptied and flinging and the header
                    // delete button are turned off, since nothing remains to act on.
                    if (thumbContainer.getChildCount() == 0) {
                        descText.setVisibility(View.GONE);
                        actionBox.setVisibility(View.GONE);
                        photoView.setImageDrawable(null);
                        photoView.setOnSingleFlingListener(null);
                        header.getRightImg().setVisibility(View.GONE);
                    } else {
                        // Moves to the previous photo, or stays at 0. Deleting index 3 shows index
                        // 2; deleting index 0 shows the photo that moved into slot 0.
                        currentIndex = currentIndex - 1 >= 0 ? currentIndex - 1 : 0;
                        currentThumbnail = (tThumbnail) thumbContainer.getChildAt(currentIndex);
                        showThumbnail(null, 0, currentThumbnail, currentIndex);
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Opens the photo whose image name matches, used once for the photo named in the arguments.
     * The image load is also started on the FileStore executor, and the loop then makes the
     * matching thumbnail current. If no name matches, currentThumbnail stays null.
     */
    private void showPhotoByName(final String photoNameToShow) {
        FileStore.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                ImageLoader.loadImage(photoView, photoType, photoNameToShow);
            }
        });

        for (int i = 0; i < thumbContainer.getChildCount(); i++) {
            tThumbnail thumb = (tThumbnail) thumbContainer.getChildAt(i);
            if (thumb.getImageName().equals(photoNameToShow)) {
                currentThumbnail = thumb;
                currentIndex = i;
                showThumbnail(null, 0, currentThumbnail, currentIndex);
                break;
            }
        }
    }

    /**
     * Builds everything once per view, guarded by rootView being the view already built. Later
     * changes, such as returning from comments or likers, skip this block; a re-created view is
     * built again. A type other than private or public leaves jsonData null, and an empty or
     * unparsable list wires nothing up.
     */
    @Override
    protected void onChangeEnded(ControllerChangeHandler changeHandler, ControllerChangeType changeType) {
        // getView() differs from rootView only when this view has not been set up yet.
        if (changeType.isEnter && rootView != getView()) {
            rootView = (ViewGroup) getView();

            inflater = LayoutInflater.from(rootView.getContext());

            photoView = rootView.findViewById(R.id.photo);
            thumbContainer = rootView.findViewById(R.id.thumb_container);
            descText = rootView.findViewById(R.id.desc);
            commentCountText = rootView.findViewById(R.id.txt_cmt);
            likeCountText = rootView.findViewById(R.id.txt_like);
            commentIcon = rootView.findViewById(R.id.icon_cmt);
            likeIcon = rootView.findViewById(R.id.icon_like);
            scroller = rootView.findViewById(R.id.scroller);
            actionBox = rootView.findViewById(R.id.box_action);
            likeAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.scale_enlarge);

            // Private photos never show a description or the like and comment panel.
            if (photoType.equals("images/private/"))
                descText.setVisibility(View.GONE);

            if (photoType.equals("images/private/")) {
                actionBox.setVisibility(View.GONE);
            }

            if (photoType.equals("images/private/")) {
                jsonData = FileStore.readPrivateData(userId);
            } else if (photoType.equals("images/public/")) {
                jsonData = FileStore.readPublicData(userId);
            }

            // An empty file, unparsable JSON or an empty list leaves the strip empty and attaches
            // no listeners.
            if (!TextUtils.isEmpty(jsonData)) {
                try {
                    photos = new JSONArray(jsonData);

                    if (photos.length() > 0) {
                        tThumbnail thumb;
                        JSONObject photo;

                        for (int i = 0; i < photos.length(); i++) {
                            photo = photos.getJSONObject(i);

                            // Inflated without attaching and then added, so each thumbnail's child
                            // index equals its index in photos.
                            thumb = (tThumbnail) inflater.inflate(R.layout.template_thumbnail, thumbContainer, false);
                            thumbContainer.addView(thumb);
                            thumb.bindData(photo, photoType);

                            thumb.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onThumbnailClicked(view);
                                }
                            });
                        }

                        // Only the owner gets the header delete button, which asks for
                        // confirmation before deleteCurrentPhoto runs.
                        if (Objects.equals(userId, exApplication.userToken)) {
                            header.setRightImageResource(R.drawable.ic_clear_white_24dp)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AlertHelper.show2(rootView.getContext(), R.drawable.ic_warning_red, "Deletion Confirmation", rootView.getContext().getString(R.string.confirm_photo_deletion), false);
                                            AlertHelper.setCancelText("No");
                                            AlertHelper.setConfirmButton("Yes", new AlertHelper.ConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    deleteCurrentPhoto();
                                                }
                                            });
                                        }
                                    });
                        }

                        // Toggles the like on the current photo. The current state is read from
                        // which cached drawable the icon shows: the outline icon means like
                        // (posted to apiin/bb), and the filled one means unlike (apiin/bc). The
                        // matching photos entry then gets its lCo count raised or lowered, never
                        // below 0, and is saved, and tabGallery is told the new state.
                        likeIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String imageId = currentThumbnail.getImageID();
                                Drawable imageDrawable = likeIcon.getDrawable();
                                boolean isLiked;

                                if (Objects.equals(imageDrawable, DrawableCache.getDrawable2(R.drawable.ic_like_no_white))) {
                                    isLiked = true;
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("id", currentThumbnail.getImageID());
                                    RequestHelper.postRequest(params, "apiin/bb");
                                    likeIcon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_like_yes));
                                    likeIcon.startAnimation(likeAnimation);
                                } else if (Objects.equals(imageDrawable ,DrawableCache.getDrawable2(R.drawable.ic_like_yes))) {
                                    isLiked = false;
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("id", "" + currentThumbnail.getImageID());
                                    RequestHelper.postRequest(params, "apiin/bc");
                                    likeIcon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_like_no_white));
                                    likeIcon.startAnimation(likeAnimation);
                                } else
                                    isLiked = false;

                                try {
                                    for (int i = 0; i < PhotoDetailController.this.photos.length(); ++i) {
                                        if (photos.getJSONObject(i).getString("fID").equals(imageId)) {
                                            JSONObject fp = photos.getJSONObject(i);
                                            // lCo is stored as a string: "7" becomes 8 on a like
                                            // and is written back as "8".
                                            int nLikes = Integer.parseInt(fp.getString("lCo"));

                                            if (isLiked)
                                                ++nLikes;
                                            else {
                                                --nLikes;
                                                if (nLikes < 0)
                                                    nLikes = 0;
                                            }

                                            fp.put("lCo", String.valueOf(nLikes));

                                            // Serialized before the hand-off, as in
                                            // deleteCurrentPhoto. Only the public list is written,
                                            // since the like panel is hidden for private photos.
                                            final String data = photos.toString();
                                            FileStore.getExecutor().submit(new Runnable() {
                                                @Override
                                                public void run() {
                                                    FileStore.savePublic(data, userId);
                                                }
                                            });

                                            likeCountText.setText(String.valueOf(nLikes));

                                            tabGallery.getInstance().setLiked(Integer.parseInt(imageId), isLiked);
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        });

                        // Tapping the like count opens the list of likers under the same rule as
                        // comments: nothing opens when currentImageId is empty.
                        likeCountText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String imageId = currentImageId();

                                if (!TextUtils.isEmpty(imageId)) {
                                    getRouter().pushController(RouterTransaction.with(new PhotoLikersController(imageId, likeCountText.getText().toString()))
                                            .pushChangeHandler(new HorizontalChangeHandler())
                                            .popChangeHandler(new HorizontalChangeHandler())
                                    );
                                }
                            }
                        });

                        commentIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openComments();
                            }
                        });

                        commentCountText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openComments();
                            }
                        });

                        photoView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                // Deletion is offered only for the signed-in user's own photos.
                                if (!Objects.equals(userId, exApplication.userToken))
                                    return false;
                                AlertHelper.show2(rootView.getContext(), R.drawable.ic_warning_red, "Deletion Confirmation", rootView.getContext().getString(R.string.confirm_photo_deletion), false);
                                AlertHelper.setCancelText("No");
                                AlertHelper.setConfirmButton("Yes", new AlertHelper.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        deleteCurrentPhoto();
                                    }
                                });
                                // Returning true consumes the long press.
                                return true;
                            }
                        });

                        photoView.setOnSingleFlingListener(new OnSingleFlingListener() {
                            @Override
                            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                // a leftward swipe shows the next photo, a rightward one the previous
                                if (e1.getX() > e2.getX()) {
                                    navigate("right");
                                } else {
                                    navigate("left");
                                }
                                // Every fling is consumed, including at either end, where navigate
                                // returns without moving.
                                return true;
                            }
                        });

                        // Runs last, once all thumbnails exist, so the lookup by name can find the
                        // one to open.
                        showPhotoByName(photoId);
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The other views are looked up later in onChangeEnded, but the header is needed now, so
        // it is taken as the layout's second child.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.controller_photos, container, false);

        header = (exHeader) rootView.getChildAt(1);
        header.setTransparentBackground();
        header.setTitle(CommonUtils.capitalize(this.userId));
        header.getLeftImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow behaves like the system back button.
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    /**
     * Called from the comments screen after a comment is posted. It adds one to the shown count,
     * so "4" becomes 5, writes "5" as cCo into each entry whose fID matches, and saves the list
     * under the current type.
     */
    @Override
    public void onCommentAdded(String fileId) {
        int commentCount = Integer.parseInt(commentCountText.getText().toString());
        ++commentCount;
        commentCountText.setText(String.valueOf(commentCount));

        try {
            for (int i = 0; i < photos.length(); ++i) {
                JSONObject o = photos.getJSONObject(i);

                if (Objects.equals(o.getString("fID"), fileId)) {
                    o.put("cCo", String.valueOf(commentCount));
                }
            }

            final String data = photos.toString();
            FileStore.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    if (photoType.equals("images/public/")) {
                        FileStore.savePublic(data, userId);
                    } else if (photoType.equals("images/private/")) {
                        FileStore.savePrivate(data, userId);
                    }
                }
            });
        } catch (JSONException e) {
        }
    }
}
