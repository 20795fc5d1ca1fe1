/*
 * View binding of layout old_km_code_key (the renewal-code keypad), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class CodeKeyBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView clearKey;
    public final TextView delKey;
    public final TextView key0;
    public final TextView key1;
    public final TextView key2;
    public final TextView key3;
    public final TextView key4;
    public final TextView key5;
    public final TextView key6;
    public final TextView key7;
    public final TextView key8;
    public final TextView key9;

    public CodeKeyBinding(LinearLayout rootView, TextView clearKey, TextView delKey,
                          TextView key0, TextView key1, TextView key2, TextView key3, TextView key4, TextView key5, TextView key6, TextView key7, TextView key8, TextView key9) {
        this.rootView = rootView;
        this.clearKey = clearKey;
        this.delKey = delKey;
        this.key0 = key0;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.key4 = key4;
        this.key5 = key5;
        this.key6 = key6;
        this.key7 = key7;
        this.key8 = key8;
        this.key9 = key9;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
