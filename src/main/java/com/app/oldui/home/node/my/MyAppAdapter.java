/*
 * One cell of the installed-apps grid: the app's icon above its name.
 */
package com.app.oldui.home.node.my;

import android.widget.ImageView;

import com.app.bean.AppInfo;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tvzhushou.app.R;

public class MyAppAdapter extends BaseQuickAdapter<AppInfo, BaseViewHolder> {

    public MyAppAdapter() {
        // Uses the same cell layout as the server app grid, and starts with no data until the
        // caller sets some.
        super(R.layout.old_item_my_app, null);
    }

    @Override
    protected void convert(BaseViewHolder helper, AppInfo item) {
        // The icon is already a drawable held by AppInfo, so it is set directly with no image
        // loading.
        helper.setText(R.id.nameTextView, item.getName());
        ((ImageView) helper.getView(R.id.iconImageView)).setImageDrawable(item.getIcon());
    }
}
