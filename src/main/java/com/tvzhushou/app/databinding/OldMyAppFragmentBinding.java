/*
 * View binding of layout old_my_app_fragment (the installed-apps tab), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.app.oldui.home.node.my.AppRecyclerView;

public final class OldMyAppFragmentBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final AppRecyclerView appListView;
    public final FrameLayout listLayout;
    public final LinearLayout storageInfoLayout;
    public final TextView storageInfoText;

    public OldMyAppFragmentBinding(LinearLayout rootView, AppRecyclerView appListView, FrameLayout listLayout,
                                   LinearLayout storageInfoLayout, TextView storageInfoText) {
        this.rootView = rootView;
        this.appListView = appListView;
        this.listLayout = listLayout;
        this.storageInfoLayout = storageInfoLayout;
        this.storageInfoText = storageInfoText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
