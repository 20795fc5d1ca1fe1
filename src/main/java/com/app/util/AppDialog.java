/*
 * The app's dialogs: a tip with one button, a confirmation, a list to pick from, and a loading
 * dialog with a message.
 */
package com.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AppDialog {

    public interface OnSelect {
        void onSelect(int which);
    }

    /** Shows a message with one button; the action, when given, runs after the button. */
    public static Dialog tip(Activity activity, String title, String message, String button, Runnable action) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, (dialog, which) -> {
                    if (action != null) {
                        action.run();
                    }
                })
                .show();
    }

    public static Dialog confirm(Activity activity, String title, String message, String button,
                                 DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .setNegativeButton("取消", null)
                .show();
    }

    public static Dialog confirm(Activity activity, String title, String message, String button, Runnable action) {
        return confirm(activity, title, message, button, (dialog, which) -> action.run());
    }

    /** A list of options; checked is the item shown as chosen, or -1 for a plain list. */
    public static Dialog list(Activity activity, String title, String[] items, int checked, OnSelect onSelect) {
        return list(activity, title, items, checked, (dialog, which) -> onSelect.onSelect(which));
    }

    public static Dialog list(Activity activity, String title, String[] items, int checked,
                              DialogInterface.OnClickListener onClick) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            dialog.dismiss();
            onClick.onClick(dialog, which);
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title);
        if (checked >= 0) {
            builder.setSingleChoiceItems(items, checked, listener);
        } else {
            builder.setItems(items, listener);
        }
        return builder.show();
    }

    /** A spinning loading dialog with a message. */
    public static class Loading extends ProgressDialog {
        public Loading(Context context) {
            super(context);
        }
    }
}
