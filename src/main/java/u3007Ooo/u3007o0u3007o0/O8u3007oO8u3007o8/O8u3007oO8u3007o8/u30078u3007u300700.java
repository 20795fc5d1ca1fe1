/*
 * View binding of layout old_my_app_fragment (the installed-apps tab), in the generated form.
 */
package u3007Ooo.u3007o0u3007o0.O8u3007oO8u3007o8.O8u3007oO8u3007o8;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.app.oldui.home.node.my.AppRecyclerView;

public final class u30078u3007u300700 implements ViewBinding {
    private final LinearLayout rootView;
    public final AppRecyclerView IL1Iii;
    public final FrameLayout 〇Ooo;
    public final LinearLayout storageInfoLayout;
    public final TextView ILil;

    public u30078u3007u300700(LinearLayout rootView, AppRecyclerView appListView, FrameLayout listLayout,
                              LinearLayout storageInfoLayout, TextView storageInfoText) {
        this.rootView = rootView;
        this.IL1Iii = appListView;
        this.〇Ooo = listLayout;
        this.storageInfoLayout = storageInfoLayout;
        this.ILil = storageInfoText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
