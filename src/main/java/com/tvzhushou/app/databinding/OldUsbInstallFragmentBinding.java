/*
 * View binding of layout old_usb_install_fragment (the USB install tab), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class OldUsbInstallFragmentBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final RecyclerView apkListView;
    public final FrameLayout listLayout;
    public final TextView refreshBtn;

    public OldUsbInstallFragmentBinding(LinearLayout rootView, RecyclerView apkListView, FrameLayout listLayout, TextView refreshBtn) {
        this.rootView = rootView;
        this.apkListView = apkListView;
        this.listLayout = listLayout;
        this.refreshBtn = refreshBtn;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
