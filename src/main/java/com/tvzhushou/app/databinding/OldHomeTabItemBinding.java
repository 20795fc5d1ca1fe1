/*
 * View binding of layout old_home_tab_item (a tab of the home strip), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class OldHomeTabItemBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView nameTextView;
    public final LinearLayout selectLayout;

    public OldHomeTabItemBinding(LinearLayout rootView, TextView nameTextView, LinearLayout selectLayout) {
        this.rootView = rootView;
        this.nameTextView = nameTextView;
        this.selectLayout = selectLayout;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
