package com.peldatro.americanbbw.widgets;

import android.support.design.widget.Snackbar;
import android.view.View;

public class SnackbarHelper {

    /**
     * Shows a long Snackbar in the nearest CoordinatorLayout or content frame above the anchor.
     */
    public static void showAlert(View anchor, String message) {
        Snackbar.make(anchor, message, Snackbar.LENGTH_LONG).show();
    }
}
