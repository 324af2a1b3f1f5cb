package com.peldatro.americanbbw.widgets;

/**
 * Focus callback of exEditComp, forwarded from its inner EditText.
 */
public interface FocusChangeListener {
    void onFocusChanged(boolean hasFocus);
}
