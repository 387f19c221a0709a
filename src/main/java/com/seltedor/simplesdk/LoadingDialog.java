package com.seltedor.simplesdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * One progress dialog at a time, shown while the SDK waits for WeChat or its API.
 */
public class LoadingDialog {
    private static ProgressDialog dialog;

    /**
     * Replaces any dialog still shown. With a cancel listener the user may cancel the dialog;
     * with null it stays until dismiss.
     */
    public static void show(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
        // Dismissing first keeps one dialog at a time. Otherwise the old one would stay on screen
        // with no reference left to dismiss it.
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelListener != null);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
