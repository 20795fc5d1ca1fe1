/*
 * Binds tab items to row views and keeps one selected tab. A click marks the clicked item
 * selected, clears the old selected item's flag, and redraws both rows. It then passes the current
 * selected position to the registered child-click listener. Gaining focus fires a click, so moving
 * focus over a tab selects it too. selectPosition can also be seeded from outside without touching
 * any item flags.
 */
package com.app.oldui.home.division.vp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.base.activity.BaseQuickViewBindingAdapter;
import com.app.base.activity.BaseViewBindingHolder;
import com.tvzhushou.app.R;

import com.tvzhushou.app.databinding.OldHomeTabItemBinding;

public class TabAdapter extends BaseQuickViewBindingAdapter<Tab, BaseViewBindingHolder<OldHomeTabItemBinding>> {

    /**
     * -1 means no tab is selected yet; the click handler only clears an old selection when this is
     * zero or more.
     */
    private int selectPosition = -1;

    @Override
    public BaseViewBindingHolder<OldHomeTabItemBinding> getViewBinding(int position, LayoutInflater layoutInflater, ViewGroup parent) {
        // Passing the parent with attach false gives the row the parent's layout params without
        // adding it, leaving attachment to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_home_tab_item, parent, false);
        // 分别是TextView @+id/nameTextView、LinearLayout @+id/selectLayout
        int id = R.id.nameTextView;
        TextView nameTextView = view.findViewById(R.id.nameTextView);
        if (nameTextView != null) {
            id = R.id.selectLayout;
            LinearLayout selectLayout = view.findViewById(R.id.selectLayout);
            if (selectLayout != null) {
                OldHomeTabItemBinding binding = new OldHomeTabItemBinding((LinearLayout) view, nameTextView, selectLayout);
                return new BaseViewBindingHolder<OldHomeTabItemBinding>(binding);
            }
        }
        // id holds the view being looked up when the check failed, so the message names the first
        // missing one; if nameTextView is found but selectLayout is not, it names selectLayout.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public void convert(BaseViewBindingHolder<OldHomeTabItemBinding> helper, Tab item) {
        helper.binding.selectLayout.setSelected(item.isSelect);
        helper.binding.nameTextView.setText(item.name);
        helper.binding.nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the already selected tab skips the flag changes but still notifies the
                // listener below.
                if (selectPosition != helper.getAdapterPosition()) {
                    item.isSelect = true;
                    if (selectPosition >= 0) {
                        getItem(selectPosition).isSelect = false;
                        notifyItemChanged(selectPosition);
                    }
                    // Read after the old row is cleared, so the new row is redrawn with its flag
                    // already set.
                    selectPosition = helper.getAdapterPosition();
                    notifyItemChanged(selectPosition);
                }
                if (getOnItemChildClickListener() != null) {
                    // The listener gets null for both adapter and view and must rely on the
                    // position alone.
                    getOnItemChildClickListener().onItemChildClick(null, null, selectPosition);
                }
            }
        });

        // Focusing a tab (e.g. via remote control) selects it
        helper.binding.nameTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) return;
                // performClick runs the click listener set above, so focus alone switches the
                // selection.
                v.performClick();
            }
        });
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }
}
