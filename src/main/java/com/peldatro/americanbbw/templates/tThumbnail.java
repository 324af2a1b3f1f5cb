package com.peldatro.americanbbw.templates;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.image.ImageLoader;
import com.peldatro.americanbbw.util.DrawableCache;

import org.json.JSONObject;

/**
 * Photo tile. bindData keeps the photo JSON (fID id, fNa file name, fCr owner) and loads
 * "<folder><fNa>.webp"; loadImage does the same from a name alone. The "add" tile gets only a
 * drawable, so its getters return null.
 */
public class tThumbnail extends ImageView {

    private JSONObject data;
    private String path;
    private String imageName;

    public tThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindData(JSONObject photo, String folder) {
        data = photo;
        loadImage(folder, photo.optString("fNa"));
    }

    public void loadImage(String folder, String name) {
        path = folder;
        imageName = name;
        ImageLoader.loadImage(this, folder, name);
    }

    public JSONObject getData() {
        return data;
    }

    public String getImageID() {
        return data == null ? null : data.optString("fID");
    }

    public String getImageName() {
        return imageName;
    }

    public String getPath() {
        return path;
    }

    /**
     * The owner, the key FileStore keeps the user's photo list under.
     */
    public String getUserName() {
        return data == null ? null : data.optString("fCr");
    }

    /**
     * Null while the placeholder or the broken image is shown, so the caller loads the photo
     * itself.
     */
    public Drawable getImageDrawable() {
        Drawable drawable = getDrawable();
        if (drawable == DrawableCache.getDrawable2(R.drawable.ic_placeholder_photo)
                || drawable == DrawableCache.getDrawable2(R.drawable.ic_broken))
            return null;
        return drawable;
    }

    /**
     * Selects the tile and marks it with a border drawn over the image, or clears both.
     */
    public void setBackground(boolean selected) {
        setSelected(selected);
        GradientDrawable border = null;
        if (selected) {
            border = new GradientDrawable();
            border.setStroke((int) (3 * getResources().getDisplayMetrics().density), getContext().getColor(R.color.nav_active));
        }
        setForeground(border);
    }

    public String getNameIfSelected() {
        return isSelected() ? imageName : "";
    }
}
