/*
 * Full-screen window: hides the status and navigation bars, and pads the content for them when
 * asked.
 */
package com.app.util.immersive;

import android.view.View;
import android.view.Window;

public class ImmersiveWindow {
    private final Window window;
    private boolean statusPadding;
    private boolean navPadding;

    public ImmersiveWindow(Window window) {
        this.window = window;
    }

    public ImmersiveWindow applyStatusPadding(boolean statusPadding) {
        this.statusPadding = statusPadding;
        return this;
    }

    public ImmersiveWindow applyNavPadding(boolean navPadding) {
        this.navPadding = navPadding;
        return this;
    }

    public void apply() {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        View content = window.findViewById(android.R.id.content);
        if (content != null) {
            content.setFitsSystemWindows(statusPadding || navPadding);
        }
    }
}
