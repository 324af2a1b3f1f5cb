package com.peldatro.americanbbw.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Text input with a validation message under it. Its children are built here, not inflated, so
 * it can be the root of a layout or sit in any other. android:text, android:hint and
 * android:inputType on it go to the inner EditText.
 */
public class exEditComp extends LinearLayout {

    private final EditText edit;
    private final TextView errorText;

    public exEditComp(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        edit = new EditText(context);
        // Ids ascending, as obtainStyledAttributes needs: text, hint, inputType.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.hint, android.R.attr.inputType});
        edit.setText(ta.getText(0));
        edit.setHint(ta.getText(1));
        if (ta.hasValue(2)) edit.setInputType(ta.getInt(2, 0));
        ta.recycle();
        addView(edit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        errorText = new TextView(context);
        errorText.setTextColor(Color.RED);
        errorText.setVisibility(GONE);
        addView(errorText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return edit.getText().toString();
    }

    public void setText(String text) {
        edit.setText(text);
    }

    public void setHint(String hint) {
        edit.setHint(hint);
    }

    /**
     * Moves the cursor and gives the field the focus, so typing goes there.
     */
    public void setSelection(int index) {
        edit.setSelection(index);
        edit.requestFocus();
    }

    /**
     * An empty message hides the error line.
     */
    public void setError(String error) {
        errorText.setText(error);
        errorText.setVisibility(TextUtils.isEmpty(error) ? GONE : VISIBLE);
    }

    public void setOnCustomEditFocusedChange(final FocusChangeListener listener) {
        edit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                listener.onFocusChanged(hasFocus);
            }
        });
    }

    /**
     * Taps on the field itself count as taps on this view.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        edit.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        edit.setEnabled(enabled);
    }
}
