/*
 * View binding of layout old_share_fragment (the share-code tab), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;
import com.app.oldui.home.node.share.view.ShareCodeEditView;
import com.app.oldui.home.node.share.view.ShareCodeKeyView;
import com.app.oldui.home.node.share.view.ShareLinearLayout;

import androidx.viewbinding.ViewBinding;

public final class OldShareFragmentBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final LinearLayout rootLayout;
    public final ShareCodeEditView codeView;
    public final ShareLinearLayout contentArea;
    public final ShareCodeKeyView keyView;
    public final LinearLayout middleAdContainer;
    public final TextView middleAdContentText;
    public final TextView titleText;

    public OldShareFragmentBinding(LinearLayout rootView, ShareCodeEditView codeView, ShareLinearLayout contentArea, ShareCodeKeyView keyView, LinearLayout middleAdContainer, TextView middleAdContentText, TextView titleText) {
        this.rootView = rootView;
        this.rootLayout = rootView;
        this.codeView = codeView;
        this.contentArea = contentArea;
        this.keyView = keyView;
        this.middleAdContainer = middleAdContainer;
        this.middleAdContentText = middleAdContentText;
        this.titleText = titleText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
