/*
 * Shows an alert with a title, a message and an OK button. The overloads that take resource ids
 * resolve them through the given context, and all of them end in show(Context, String, String).
 * The forms without a Context use BaseActivity's current activity and do nothing when it is null.
 */
package com.zenberel.utils;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;

/**
 * A simple message dialog with an OK button. The forms without a Context show it over the current
 * activity, or not at all while the app is in the background.
 */
public class MessageBox {

    public static void show(Context context, int titleRes, int msgRes) {
        show(context, context.getString(titleRes), context.getString(msgRes));
    }

    public static void show(Context context, int titleRes, String msg) {
        show(context, context.getString(titleRes), msg);
    }

    public static void show(Context context, String title, int msgRes) {
        show(context, title, context.getString(msgRes));
    }

    public static void show(Context context, String title, String msg) {
        // A dialog over a finishing activity would be torn down along with it, so the message is
        // dropped.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // The null listener means the OK button only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void show(int titleRes, int msgRes) {
        Context context = BaseActivity.getCurrentActivity();
        if (context != null) show(context, titleRes, msgRes);
    }

    public static void show(int titleRes, String msg) {
        Context context = BaseActivity.getCurrentActivity();
        if (context != null) show(context, titleRes, msg);
    }

    public static void show(String title, String msg) {
        Context context = BaseActivity.getCurrentActivity();
        if (context != null) show(context, title, msg);
    }
}
