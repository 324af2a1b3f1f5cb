/*
 * Supplies one endless spin animation, built on first request and reused by every caller, so all
 * views started with it share one animation object.
 */
package com.peldatro.americanbbw.util;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class RotationAnimations {
    private static RotateAnimation rotateAnimation;

    public static RotateAnimation getRotateAnimation() {
        if (rotateAnimation == null) {
            // Turns from 0 to 359 degrees about the view's centre (0.5 of its width and height)
            // every 1200 ms at constant speed, repeating without end. Stopping 1 degree short
            // means the wrap back to 0 does not show the same angle twice.
            rotateAnimation = new RotateAnimation(
                0f, 359.0f,
                RotateAnimation.RELATIVE_TO_SELF, .5f,
                RotateAnimation.RELATIVE_TO_SELF, .5f
            );
            rotateAnimation.setDuration(1200);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatCount(Animation.INFINITE);
        }

        return rotateAnimation;
    }
}
