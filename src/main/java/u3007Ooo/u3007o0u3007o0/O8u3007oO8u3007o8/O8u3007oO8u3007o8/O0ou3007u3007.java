/*
 * View binding of layout old_share_fragment (the share-code tab), in the generated form.
 */
package u3007Ooo.u3007o0u3007o0.O8u3007oO8u3007o8.O8u3007oO8u3007o8;

import android.widget.LinearLayout;
import android.widget.TextView;
import com.app.oldui.home.node.share.view.ShareCodeEditView;
import com.app.oldui.home.node.share.view.ShareCodeKeyView;
import com.app.oldui.home.node.share.view.ShareLinearLayout;

import androidx.viewbinding.ViewBinding;

public final class O0ou3007u3007 implements ViewBinding {
    private final LinearLayout rootView;
    public final LinearLayout rootLayout;
    public final ShareCodeEditView codeView;
    public final ShareLinearLayout contentArea;
    public final ShareCodeKeyView keyView;
    public final LinearLayout middleAdContainer;
    public final TextView middleAdContentText;
    public final TextView titleText;

    public O0ou3007u3007(LinearLayout rootView, ShareCodeEditView codeView, ShareLinearLayout contentArea, ShareCodeKeyView keyView, LinearLayout middleAdContainer, TextView middleAdContentText, TextView titleText) {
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
