/*
 * View binding of layout old_share_code_edit_item (the share-code boxes), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class OldShareCodeEditItemBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final LinearLayout adContainer;
    public final TextView adContentText1;
    public final TextView adContentText2;
    public final LinearLayout appInfoContainer;
    public final LinearLayout bottomButtonContainer;
    public final LinearLayout codeContainer;
    public final Button confirmButton;
    public final TextView codeText1;
    public final TextView codeText2;
    public final TextView codeText3;
    public final TextView codeText4;

    public OldShareCodeEditItemBinding(RelativeLayout rootView, LinearLayout adContainer, TextView adContentText1, TextView adContentText2, LinearLayout appInfoContainer, LinearLayout bottomButtonContainer, LinearLayout codeContainer, Button confirmButton, TextView textView1, TextView textView2, TextView textView3, TextView textView4) {
        this.rootView = rootView;
        this.adContainer = adContainer;
        this.adContentText1 = adContentText1;
        this.adContentText2 = adContentText2;
        this.appInfoContainer = appInfoContainer;
        this.bottomButtonContainer = bottomButtonContainer;
        this.codeContainer = codeContainer;
        this.confirmButton = confirmButton;
        this.codeText1 = textView1;
        this.codeText2 = textView2;
        this.codeText3 = textView3;
        this.codeText4 = textView4;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
