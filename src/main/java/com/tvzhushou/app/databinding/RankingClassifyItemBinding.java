/*
 * View binding of layout ranking_classify_item (one ranking classification), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class RankingClassifyItemBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView countTextView;
    public final TextView nameTextView;

    public RankingClassifyItemBinding(LinearLayout rootView, TextView countTextView, TextView nameTextView) {
        this.rootView = rootView;
        this.countTextView = countTextView;
        this.nameTextView = nameTextView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
