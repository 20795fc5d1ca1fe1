/*
 * A LinearLayout that stops left/right focus from leaving it, while other directions keep the
 * default behaviour.
 */
package com.app.oldui.home.node.share.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

public class ShareLinearLayout extends LinearLayout {
    public ShareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Walks up view's parents until it reaches null or the root view, returning true once group is
     * found.
     */
    private boolean isChildView(ViewGroup group, View view) {
        ViewParent parent = view.getParent();
        while (parent != null && parent != this.getRootView()) {
            if (parent == group) return true;
            parent = parent.getParent();
        }
        return false;
    }

    // Keeps left/right focus movement inside this layout.
    @Override
    public View focusSearch(View focused, int direction) {
        // The normal search result is kept only if it lies inside this layout.
        if (direction == FOCUS_LEFT || direction == FOCUS_RIGHT) {
            View nextFocus = super.focusSearch(focused, direction);
            if (nextFocus != null) {
                if (isChildView(this, nextFocus)) {
                    return nextFocus;
                }
            }
            // Returning the focused view leaves focus where it is at the layout's edge.
            return focused;
        }

        return super.focusSearch(focused, direction);
    }
}
