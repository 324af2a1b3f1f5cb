/*
 * TextView that masks listed profanity words with "***" when attached, unless its no-filter
 * attribute is set, and applies a typeface named by an attribute. It can also cycle its text
 * through a dotted "loading" sequence driven by a java.util.Timer. Starting replaces any running
 * timer, and stopping, by a call or on detach, cancels it and clears the field that pending UI
 * updates check.
 */
package com.peldatro.americanbbw.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.TextFilter;

import java.util.Timer;
import java.util.TimerTask;

public class exTextView extends TextView {

    private Timer timer;
    private boolean unfiltered = false;
    private Typeface typeface;

    public exTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.exTextView, 0, 0);
        unfiltered = ta.getBoolean(R.styleable.exTextView_extNoFilter, false);
        String typeFaceValue = ta.getString(R.styleable.exTextView_extTypeface);
        ta.recycle();

        if (!TextUtils.isEmpty(typeFaceValue)) {
            // Left null when the attribute is empty, so no typeface is applied on attach.
            typeface = CommonUtils.getTypeface(typeFaceValue);
        }
    }

    public void startLoadingAnimation() {
        // Cancelling first keeps only one timer writing the text; without it an older timer would
        // keep ticking on its own thread.
        if (timer != null)
            timer.cancel();

        timer = new Timer();
        // Ticks on the Timer thread, so text changes are posted to the UI thread, where they are
        // dropped once stopLoadingAnimation has run. Every 500 ms
        // "loading" becomes "loading.", then "loading..", then "loading...", then starts over; any
        // other text becomes "loading" on the first tick.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                switch(getText().toString()) {
                    case "loading":
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (timer != null) setText("loading.");
                            }
                        });
                        break;
                    case "loading.":
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (timer != null) setText("loading..");
                            }
                        });
                        break;
                    case "loading..":
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (timer != null) setText("loading...");
                            }
                        });
                        break;
                    default:
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (timer != null) setText("loading");
                            }
                        });
                }
            }
        }, 0, 500);
    }

    public void stopLoadingAnimation() {
        if (timer != null) {
            // Calling this when no animation runs does nothing.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Remove bad words before displaying in textview
        String text = getText().toString();
        // Filtering runs only at attach, so text set afterwards is shown as given; it also
        // rewrites the text as a plain string, dropping any styling spans.
        if (!TextUtils.isEmpty(text) && !unfiltered) {
            for (int i = 0; i < TextFilter.profanityWords.length; i++) {
                // Each entry is used as a regular expression with case-insensitive matching and
                // also hits inside longer words: with an entry "abc", "xABCy" becomes "x***y".
                text = text.replaceAll("(?i)" + TextFilter.profanityWords[i],  "***");
            }
            setText(text);
        }

        // Reapplied on every attach, so it overrides a typeface set in code before the view is
        // attached.
        if (typeface != null)
            setTypeface(typeface);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nothing restarts the ticks on a later attach; a detached view ends its timer thread.
        stopLoadingAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
