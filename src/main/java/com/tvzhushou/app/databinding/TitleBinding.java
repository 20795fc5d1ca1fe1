/*
 * View binding of layout old_title (a screen's title bar with a back button), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.tvzhushou.app.R;

public final class TitleBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView backView;
    public final TextView titleText;

    private TitleBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.backView = rootView.findViewById(R.id.backView);
        this.titleText = rootView.findViewById(R.id.titleText);
    }

    public static TitleBinding bind(View view) {
        return new TitleBinding((LinearLayout) view);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
