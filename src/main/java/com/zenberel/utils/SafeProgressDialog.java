/*
 * A ProgressDialog that skips showing over a finishing activity, and logs instead of throwing any
 * RuntimeException raised while showing or dismissing. The static show builds a spinner the user
 * cannot cancel.
 */
package com.zenberel.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog whose show and dismiss never throw when its activity is finishing or gone.
 */
public class SafeProgressDialog extends ProgressDialog {

    public SafeProgressDialog(Context context) {
        super(context);
    }

    public static SafeProgressDialog show(Context context, CharSequence title, CharSequence message) {
        SafeProgressDialog dialog = new SafeProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // This calls the overridden show below, so the finishing check applies here too.
        dialog.show();
        return dialog;
    }

    @Override
    public void show() {
        Context context = getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        try {
            super.show();
        } catch (RuntimeException e) {
            Log.w("Cannot show progress dialog", e);
        }
    }

    @Override
    public void dismiss() {
        try {
            // Skips a dialog that is not showing, so calling dismiss twice is harmless.
            if (isShowing()) super.dismiss();
        } catch (RuntimeException e) {
            Log.w("Cannot dismiss progress dialog", e);
        }
    }
}
