/*
 * View binding of layout old_km_code_edit (the typed renewal code), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class CodeEditBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final Button confirmButton;
    public final TextView textView;

    public CodeEditBinding(RelativeLayout rootView, Button confirmButton, TextView textView) {
        this.rootView = rootView;
        this.confirmButton = confirmButton;
        this.textView = textView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
