package com.peldatro.americanbbw.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.DrawableRes;

/**
 * One modal dialog at a time. show2 opens it at once; the button calls that follow add their
 * button to that same dialog. The dialog is rebuilt and shown again for each button, which
 * happens within the same UI frame, so only the final dialog is seen.
 */
public class AlertHelper {

    private static AlertDialog.Builder builder;
    private static AlertDialog dialog;

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }

    /**
     * Replaces any dialog still open. A cancelable dialog also closes on Back or an outside tap.
     */
    public static void show2(Context context, @DrawableRes int icon, String title, String message, boolean cancelable) {
        dismiss();
        builder = new AlertDialog.Builder(context)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        dialog = builder.show();
    }

    /**
     * Negative button that only closes the dialog.
     */
    public static void setCancelText(String text) {
        setCancelButton(text, null);
    }

    public static void setCancelButton(String text, final CancelListener listener) {
        if (builder == null) return;
        builder.setNegativeButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) listener.onCancel();
            }
        });
        reshow();
    }

    public static void setConfirmButton(String text, final ConfirmListener listener) {
        if (builder == null) return;
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                listener.onConfirm();
            }
        });
        reshow();
    }

    private static void reshow() {
        if (dialog != null) dialog.dismiss();
        dialog = builder.show();
    }

    public static void dismiss() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
        builder = null;
    }
}
