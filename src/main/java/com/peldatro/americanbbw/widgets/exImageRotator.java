/*
 * ImageView that spins its own image around its centre, either as it is or after swapping in a
 * loading drawable that stopRotating later replaces with the saved one. Any call to
 * setImageDrawable, including the ones made here, stops the spin and clears the flag, so
 * showLoadingImage must set the drawable before starting rotation.
 */
package com.peldatro.americanbbw.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class exImageRotator extends ImageView {

    private boolean rotating = false;

    private RotateAnimation rotateAnimation;

    private Drawable previousDrawable;

    public exImageRotator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void beginRotation() {
        rotating = true;
        if (rotateAnimation == null) {
            // One turn from 0 to 359 degrees every 600 ms at constant speed, repeating until
            // cleared; built once and reused until the view is detached.
            rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(600);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setFillAfter(true);
        }
        startAnimation(rotateAnimation);
    }

    public void startRotating() {
        beginRotation();
    }

    public void showLoadingImage(int ResId) {
        // While spinning, a second call is ignored, so the saved drawable stays the pre-loading
        // image rather than the loading one.
        if (rotating) return;

        // Save Drawable to show again when rotation has finished
        previousDrawable = getDrawable();

        Drawable drawable = getContext().getDrawable(ResId);
        if (drawable != null) {
            setImageDrawable(drawable);
            beginRotation();
        }
    }

    public void stopRotating() {
        rotating = false;
        clearAnimation();

        // Restored once, so a later spin does not bring back an image set since then.
        if (previousDrawable != null) {
            setImageDrawable(previousDrawable);
            previousDrawable = null;
        }
    }

    public boolean isRotating() {
        return rotating;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the animation makes the next rotation build a fresh one.
        if(rotateAnimation != null) {
            clearAnimation();
            rotateAnimation = null;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        rotating = false;
        clearAnimation();
        super.setImageDrawable(drawable);
    }
}
