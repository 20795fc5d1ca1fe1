/*
 * View binding of layout old_item_share (one shared app with its code), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.tvzhushou.app.R;

public final class OldItemShareBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView iconImageView;
    public final TextView nameTextView;
    public final TextView passwordTextView;
    public final TextView expiredTextView;

    private OldItemShareBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.iconImageView = rootView.findViewById(R.id.iconImageView);
        this.nameTextView = rootView.findViewById(R.id.nameTextView);
        this.passwordTextView = rootView.findViewById(R.id.passwordTextView);
        this.expiredTextView = rootView.findViewById(R.id.expiredTextView);
    }

    public static OldItemShareBinding bind(View view) {
        return new OldItemShareBinding((LinearLayout) view);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
