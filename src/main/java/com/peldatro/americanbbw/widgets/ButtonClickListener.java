package com.peldatro.americanbbw.widgets;

/**
 * Tap callback of exButtonComp. It fires on every tap, busy or not, so callers check
 * isLoading() themselves.
 */
public interface ButtonClickListener {
    void onClicked(exButtonComp sender);
}
