/*
 * Header bar that reaches its parts by child position, so the layout must keep the title text at
 * index 0, the left image at index 1 and the right image at index 2. Attaching wires the left
 * image to the host Activity's back action.
 */
package com.peldatro.americanbbw.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldatro.americanbbw.R;

public class exHeader extends RelativeLayout {

    public exHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the right image only when the resource yields a drawable; otherwise it keeps its
     * current image and visibility, and it is returned either way.
     */
    public exCircleImage setRightImageResource(int resid)
    {
        exCircleImage rightImage = (exCircleImage)getChildAt(2);
        Drawable img = getResources().getDrawable(resid, null);
        if (img != null)
        {
            rightImage.setImageDrawable(img);
            rightImage.setVisibility(VISIBLE);
        }

        return rightImage;
    }

    public void setTransparentBackground()
    {
        setBackgroundColor(getContext().getColor(R.color.bg_transparent));
    }

    public ImageView getLeftImg()
    {
        return (ImageView)getChildAt(1);
    }

    public exCircleImage getRightImg()
    {
        exCircleImage rightImage = (exCircleImage)getChildAt(2);
        rightImage.setVisibility(VISIBLE);
        return rightImage;
    }

    /**
     * The context must be an Activity, or the cast in the click handler fails on the first tap.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Handle the Back button click to leave the current activity
        getChildAt(1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).onBackPressed();
            }
        });
    }

    public void setTitle(String title) {
        ((TextView) getChildAt(0)).setText(title);
    }
}
