/*
 * View binding of layout fragment_contact_service, in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class FragmentContactServiceBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final LinearLayout contactCard;
    public final ImageView kefuQrCodeImageView;
    public final LinearLayout qqGroupContainer;
    public final TextView qqGroupLabelText;
    public final TextView qrText;
    public final TextView subtitleText;
    public final TextView titleText;

    public FragmentContactServiceBinding(LinearLayout rootView, LinearLayout contactCard, ImageView kefuQrCodeImageView,
                                         LinearLayout qqGroupContainer, TextView qqGroupLabelText, TextView qrText,
                                         TextView subtitleText, TextView titleText) {
        this.rootView = rootView;
        this.contactCard = contactCard;
        this.kefuQrCodeImageView = kefuQrCodeImageView;
        this.qqGroupContainer = qqGroupContainer;
        this.qqGroupLabelText = qqGroupLabelText;
        this.qrText = qrText;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
