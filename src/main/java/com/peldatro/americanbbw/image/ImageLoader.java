/*
 * Loads a server image into an ImageView with Picasso, choosing a user or photo placeholder by
 * folder and retrying once on failure. loadImage builds the URL and, if that load fails, passes
 * the same arguments to reloadImage. reloadImage drops the cached entry and fetches again, and a
 * second failure shows a broken-image drawable, so each call makes at most one retry.
 */
package com.peldatro.americanbbw.image;

import android.widget.ImageView;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.util.DrawableCache;
import com.peldatro.americanbbw.exApplication;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.NetworkPolicy;

import java.util.Objects;

public class ImageLoader {
    public static void loadImage(final ImageView imageView, final String folder, final String imageName) {
        // The URL joins baseUrl, folder and name with a .webp suffix; e.g. folder images/private/
        // and name p1 give baseUrl + "images/private/p1.webp", so the folder must end with a
        // slash.
        String url = exApplication.baseUrl + folder + imageName + ".webp";
        // Only the exact folder images/icons/ gets the user placeholder; any other folder gets the
        // photo placeholder.
        if (Objects.equals(folder, "images/icons/")) {
            Picasso.get().load(url).placeholder(DrawableCache.getDrawable2(R.drawable.ic_placeholder_user)).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception exception) {
                    reloadImage(imageView, folder, imageName);
                }
            });
        } else {
            Picasso.get().load(url).placeholder(DrawableCache.getDrawable2(R.drawable.ic_placeholder_photo)).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception exception) {
                    reloadImage(imageView, folder, imageName);
                }
            });
        }
    }

    public static void reloadImage(final ImageView imageView, final String folder, final String imageName) {
        String url = exApplication.baseUrl + folder + imageName + ".webp";
        // Invalidating first removes the memory-cached copy, and NO_CACHE below skips the disk
        // cache, so the retry is fetched from the network.
        Picasso.get().invalidate(url);
        if (Objects.equals(folder, "images/icons/")) {
            Picasso.get().load(url).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(DrawableCache.getDrawable2(R.drawable.ic_placeholder_user)).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception exception) {
                    // This failure is final: it shows the broken drawable instead of retrying
                    // again.
                    imageView.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_broken));
                }
            });
        } else {
            Picasso.get().load(url).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(DrawableCache.getDrawable2(R.drawable.ic_placeholder_photo)).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception exception) {
                    imageView.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_broken));
                }
            });
        }
    }
}
