package com.peldatro.americanbbw.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatro.americanbbw.R;

/**
 * Button made of a spinner (hidden until startLoading) and a label taking android:text and
 * android:textColor from the XML. Taps always reach the ButtonClickListener; the busy state
 * only tells callers to ignore them.
 */
public class exButtonComp extends LinearLayout {

    private static final int COLOR_SUCCESS = 0xFF388E3C;
    private static final int COLOR_ERROR = 0xFFD32F2F;

    private final TextView label;
    private final exImageRotator spinner;
    private boolean loading = false;

    // Ends the success/error tint that showSuccess and showError put on the background.
    private final Runnable clearTint = new Runnable() {
        @Override
        public void run() {
            setBackgroundTintList(null);
        }
    };

    public exButtonComp(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        int size = (int) (20 * getResources().getDisplayMetrics().density);
        spinner = new exImageRotator(context, null);
        spinner.setImageDrawable(context.getDrawable(R.drawable.ic_loader_white));
        spinner.setVisibility(GONE);
        LayoutParams params = new LayoutParams(size, size);
        params.rightMargin = size / 2;
        addView(spinner, params);

        // Ids ascending, as obtainStyledAttributes needs: textColor, text.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor, android.R.attr.text});
        ColorStateList color = ta.getColorStateList(0);
        label = new TextView(context);
        label.setText(ta.getText(1));
        if (color != null) label.setTextColor(color);
        ta.recycle();
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Uses the View click listener, so setOnClickListener(null) stops the taps again.
     */
    public void setClickListener(final ButtonClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClicked(exButtonComp.this);
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * A second call while busy changes nothing.
     */
    public void startLoading() {
        if (loading) return;
        loading = true;
        spinner.setVisibility(VISIBLE);
        spinner.startRotating();
    }

    public void stopLoading() {
        loading = false;
        spinner.stopRotating();
        spinner.setVisibility(GONE);
    }

    /**
     * Ends the busy state and tints the background green for a second.
     */
    public void showSuccess() {
        flash(COLOR_SUCCESS);
    }

    /**
     * Ends the busy state, so the caller can be tapped again, and tints the background red for
     * a second.
     */
    public void showError() {
        flash(COLOR_ERROR);
    }

    private void flash(int color) {
        stopLoading();
        removeCallbacks(clearTint);
        setBackgroundTintList(ColorStateList.valueOf(color));
        postDelayed(clearTint, 1000);
    }

    /**
     * Shows the drawable at the right of the label.
     */
    public void setRightDrawable(@DrawableRes int resId) {
        label.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }
}
