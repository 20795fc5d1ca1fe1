/*
 * Window helpers for the app's screens.
 */
package com.app.util;

import com.app.util.immersive.ImmersiveWindow;

public class AppUtils {

    /** Makes the window immersive, padding the content for the status and navigation bars as asked. */
    public static void applyWindow(ImmersiveWindow window, boolean statusPadding, boolean navPadding) {
        window.applyStatusPadding(statusPadding).applyNavPadding(navPadding).apply();
    }
}
