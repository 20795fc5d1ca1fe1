/*
 * The grid of installed apps on the app-management tab.
 */
package com.app.oldui.home.node.my;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class AppRecyclerView extends RecyclerView {

    public AppRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
