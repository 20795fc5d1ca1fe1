/*
 * View binding of layout old_password_login, in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

public final class PasswordBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final EditText accountEditText;
    public final FrameLayout contentLayout;
    public final EditText passwordEditText;
    public final TitleBinding title;

    public PasswordBinding(LinearLayout rootView, EditText accountEditText, FrameLayout contentLayout,
                           EditText passwordEditText, TitleBinding title) {
        this.rootView = rootView;
        this.accountEditText = accountEditText;
        this.contentLayout = contentLayout;
        this.passwordEditText = passwordEditText;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
