/*
 * One cell of an app grid from the server: the app's icon above its name. A listener given at
 * construction hears which app's card was chosen.
 */
package com.app.oldui.accept;

import android.widget.ImageView;

import com.app.bean.App;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tvzhushou.app.R;

public class CombinationAppAdapter extends BaseQuickAdapter<App, BaseViewHolder> {

    public interface OnAppActionListener {
        void onActionClick(App app);

        void onCardClick(App app);
    }

    public CombinationAppAdapter() {
        super(R.layout.old_item_my_app, null);
    }

    public CombinationAppAdapter(OnAppActionListener listener) {
        this();
        setOnItemClickListener((adapter, view, position) -> listener.onCardClick(getItem(position)));
    }

    @Override
    protected void convert(BaseViewHolder helper, App item) {
        helper.setText(R.id.nameTextView, item.name);
        Glide.with(mContext).load(item.icon).error(R.drawable.old_img_error).into((ImageView) helper.getView(R.id.iconImageView));
    }
}
