/*
 * Window helpers for the app's screens.
 */
package u3007Ooo.O8u3007oO8u3007o8.O8u3007oO8u3007o8.O8u3007oO8u3007o8;

import com.app.util.immersive.ImmersiveWindow;

public class AppUtils {

    /** Makes the window immersive, padding the content for the status and navigation bars as asked. */
    public static void applyWindow(ImmersiveWindow window, boolean statusPadding, boolean navPadding) {
        window.applyStatusPadding(statusPadding).applyNavPadding(navPadding).apply();
    }
}
