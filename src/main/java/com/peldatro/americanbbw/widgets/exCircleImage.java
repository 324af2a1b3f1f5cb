/*
 * The outline provider draws an oval from the view's current width and height each time the
 * outline is asked for. setClipToOutline makes drawing follow that oval.
 */
package com.peldatro.americanbbw.widgets;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * ImageView clipped to the oval of its bounds, used for round profile icons.
 */
public class exCircleImage extends ImageView {

    public exCircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // On a 48 by 48 view this is a circle; a wider view gives an ellipse.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }
}
