/*
 * View binding of layout old_fragment_contact_service (the contact tab), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class OldFragmentContactServiceBinding implements ViewBinding {
    private final ScrollView rootView;
    public final ImageView kefuQrCodeImageView;
    public final LinearLayout qqGroupContainer;
    public final TextView qqGroupLabelText;
    public final TextView qrText;
    public final TextView subtitleText;
    public final TextView titleText;

    public OldFragmentContactServiceBinding(ScrollView rootView, ImageView kefuQrCodeImageView, LinearLayout qqGroupContainer,
                                            TextView qqGroupLabelText, TextView qrText, TextView subtitleText, TextView titleText) {
        this.rootView = rootView;
        this.kefuQrCodeImageView = kefuQrCodeImageView;
        this.qqGroupContainer = qqGroupContainer;
        this.qqGroupLabelText = qqGroupLabelText;
        this.qrText = qrText;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }
}
