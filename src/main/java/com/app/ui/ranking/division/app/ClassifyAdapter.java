/*
 * Shows a list of Ranking categories, each row with its classification name and a fixed "Top 10"
 * label, and highlights one row. getViewBinding inflates the row layout and builds the binding by
 * looking up its two text views, convert fills a row and marks it selected when its position
 * matches selectPosition, and setSelectPosition moves the highlight by refreshing the old and new
 * rows.
 */
package com.app.ui.ranking.division.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.base.activity.BaseQuickViewBindingAdapter;
import com.app.base.activity.BaseViewBindingHolder;
import com.tvzhushou.app.R;

import com.tvzhushou.app.databinding.RankingClassifyItemBinding;

public class ClassifyAdapter extends BaseQuickViewBindingAdapter<Ranking, BaseViewBindingHolder<RankingClassifyItemBinding>> {


    /**
     * Index of the highlighted row; it starts at the first row and is not checked against the item
     * count.
     */
    private int selectPosition = 0;



    @Override
    public BaseViewBindingHolder<RankingClassifyItemBinding> getViewBinding(int viewType, LayoutInflater layoutInflater, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_classify_item, parent, false);
        // id reported when a required child view is missing
        int missingId = R.id.countTextView;
        TextView countTextView = view.findViewById(R.id.countTextView);
        if (countTextView != null) {
            // missingId is advanced after each successful lookup so the exception names the first
            // view that was not found.
            missingId = R.id.nameTextView;
            TextView nameTextView = view.findViewById(R.id.nameTextView);
            if (nameTextView != null) {
                // The layout root must be a LinearLayout for this cast to succeed.
                return new BaseViewBindingHolder<>(new RankingClassifyItemBinding((LinearLayout) view, countTextView, nameTextView));
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }


    @Override
    public void convert(BaseViewBindingHolder<RankingClassifyItemBinding> holder, Ranking mItem) {
        // A Ranking with no classification shows an empty name instead of failing.
        holder.binding.nameTextView.setText(mItem.classification != null ? mItem.classification.name : "");
        holder.binding.countTextView.setText("Top 10");
        holder.itemView.setSelected(holder.getAdapterPosition() == selectPosition);
    }

    public void setSelectPosition(int selectPosition) {
        int last = this.selectPosition;
        this.selectPosition = selectPosition;
        // Moving from row 0 to row 2 refreshes both rows; choosing the current row again refreshes
        // it only once.
        if (last != selectPosition) {
            notifyItemChanged(last);
        }
        notifyItemChanged(selectPosition);
    }

}
