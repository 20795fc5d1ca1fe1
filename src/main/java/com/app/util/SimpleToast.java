/*
 * One toast at a time: a new text replaces the one on screen. Callable from any thread.
 */
package com.app.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.app.base.MyApplication;

public class SimpleToast {
    private static final SimpleToast INSTANCE = new SimpleToast();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Toast toast;

    public static SimpleToast get() {
        return INSTANCE;
    }

    public void show(final String text) {
        handler.post(() -> {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(MyApplication.get(), text, Toast.LENGTH_SHORT);
            toast.show();
        });
    }
}
