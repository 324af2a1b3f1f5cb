/*
 * Spinner box whose first child must be an ImageView; the list view inflates it from ex_loader for
 * its header and footer loaders. Each attach starts the image turning once every 1200 ms at
 * constant speed with no end. Each detach cancels and drops the animation, so a re-attached loader
 * builds a new one while reusing the cached image reference.
 */
package com.peldatro.americanbbw.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class exLoader extends RelativeLayout {

    private boolean attached = false;
    private ImageView spinnerImage;
    private RotateAnimation spinAnimation;

    public exLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;

        // Keep a reference to this ImageView, so we can rotate it when needed
        if (spinnerImage == null) {
            spinnerImage = (ImageView)getChildAt(0);
            spinnerImage.setDrawingCacheEnabled(true);
        }

        // Obtain image spin animation
        if (spinAnimation == null) {
            spinAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            spinAnimation.setDuration(1200);
            spinAnimation.setInterpolator(new LinearInterpolator());
            spinAnimation.setRepeatCount(Animation.INFINITE);
        }

        spinnerImage.startAnimation(spinAnimation);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The image reference is set whenever the animation is, so it is non-null inside this
        // block.
        if(spinAnimation != null) {
            spinAnimation.cancel();
            spinAnimation = null;

            spinnerImage.clearAnimation();
            spinnerImage.setAnimation(null);
        }
    }

}
