/*
 * ViewFlipper that sets an in/out animation pair before each step, one pair for showNext and a
 * different pair for showPrevious.
 */
package com.peldatro.americanbbw.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.peldatro.americanbbw.R;

public class exViewFlipper extends ViewFlipper{
    public exViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void showNext(){
        // Set before calling super so this step already uses them.
        setInAnimation(getContext(), R.anim.right_in_now);
        setOutAnimation(getContext(), R.anim.left_out_now);
        super.showNext();
    }
    @Override
    public void showPrevious(){
        setInAnimation(getContext(), R.anim.left_in_now);
        setOutAnimation(getContext(), R.anim.right_out_now);
        super.showPrevious();
    }
}
