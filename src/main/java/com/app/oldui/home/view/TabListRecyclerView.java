/*
 * The home tab strip. When focus comes into the strip from outside, it goes to the tab last
 * focused (or set by setLastFocusedViewIndex) rather than to the nearest one.
 */
package com.app.oldui.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class TabListRecyclerView extends RecyclerView {

    private int lastFocusedViewIndex = 0;

    public TabListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLastFocusedViewIndex(int index) {
        this.lastFocusedViewIndex = index;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int position = getChildAdapterPosition(child);
        if (position != NO_POSITION) {
            lastFocusedViewIndex = position;
        }
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        ViewHolder holder = findViewHolderForAdapterPosition(lastFocusedViewIndex);
        if (hasFocus() || holder == null) {
            super.addFocusables(views, direction, focusableMode);
            return;
        }
        holder.itemView.addFocusables(views, direction, focusableMode);
    }
}
