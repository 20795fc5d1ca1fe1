/*
 * View binding of layout old_usb_install_fragment (the USB install tab), in the generated form.
 */
package u3007Ooo.u3007o0u3007o0.O8u3007oO8u3007o8.O8u3007oO8u3007o8;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class ou3007u3007oou3007o implements ViewBinding {
    private final LinearLayout rootView;
    public final RecyclerView apkListView;
    public final FrameLayout listLayout;
    public final TextView refreshBtn;

    public ou3007u3007oou3007o(LinearLayout rootView, RecyclerView apkListView, FrameLayout listLayout, TextView refreshBtn) {
        this.rootView = rootView;
        this.apkListView = apkListView;
        this.listLayout = listLayout;
        this.refreshBtn = refreshBtn;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
