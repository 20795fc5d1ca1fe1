/*
 * View binding of layout old_home_tab_item (a tab of the home strip), in the generated form.
 */
package u3007Ooo.u3007o0u3007o0.O8u3007oO8u3007o8.O8u3007oO8u3007o8;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class Ou30078O08OOo implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView nameTextView;
    public final LinearLayout selectLayout;

    public Ou30078O08OOo(LinearLayout rootView, TextView nameTextView, LinearLayout selectLayout) {
        this.rootView = rootView;
        this.nameTextView = nameTextView;
        this.selectLayout = selectLayout;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
