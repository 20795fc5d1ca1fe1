/*
 * Binds each App in a list of similar apps to one row of item_detail_similar: a rounded icon, the
 * name, a size-and-version line, a divider and an install button. The base class supplies
 * mContext, getData() and the helper that finds views. convert runs once per bound row, and button
 * clicks are passed to the listener given at construction.
 */
package com.app.ui.detail;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.app.bean.App;
import com.tvzhushou.app.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class SimilarAdapter extends BaseQuickAdapter<App, BaseViewHolder> {
    /**
     * May be null, in which case the install button's click handler does nothing.
     */
    private final OnInstallClickListener installClickListener;

    public SimilarAdapter(OnInstallClickListener listener) {
        super(R.layout.item_detail_similar, null);
        this.installClickListener = listener;
    }

    @Override
    public void convert(BaseViewHolder helper, final App item) {
        // The app_icon drawable is set as the error image and the placeholder here, and as the
        // fallback below, so a row with a missing or failing icon still shows it.
        RequestBuilder<Drawable> req = Glide.with(mContext)
                .load(item.icon)
                .error(R.drawable.app_icon)
                .placeholder(R.drawable.app_icon);
        // The corner radius is the tv_r_14 dimension in pixels, truncated to int, and is the
        // second of the two transforms in the list.
        int radius = (int) mContext.getResources().getDimension(R.dimen.tv_r_14);
        req.fallback(R.drawable.app_icon)
                .transform(new MultiTransformation<>(new Transformation[]{
                        new CenterCrop(),
                        new RoundedCorners(radius)}))
                .into((ImageView) helper.getView(R.id.iconImageView));
        helper.setText(R.id.nameTextView, TextUtils.isEmpty(item.name) ? "" : item.name);
        StringBuilder meta = new StringBuilder();
        if (!TextUtils.isEmpty(item.size)) {
            meta.append(item.size);
        }
        // A missing version shows as 1.0.0. For size 12MB and no version the line reads 12MB ·
        // v1.0.0. With no size it is just v1.0.0, because the separator is added only after
        // non-empty text.
        String version = TextUtils.isEmpty(item.version) ? "1.0.0" : item.version;
        if (meta.length() > 0) {
            meta.append(" \u00B7 ");
        }
        meta.append("v").append(version);
        helper.setText(R.id.metaTextView, meta.toString());

        int position = helper.getAdapterPosition();
        // The divider is hidden only on the final row, so the list ends without a trailing line.
        boolean isLast = position == getData().size() - 1;
        helper.getView(R.id.dividerView).setVisibility(isLast ? android.view.View.GONE : android.view.View.VISIBLE);

        // The lambda captures the item bound to this row, so rebinding the view replaces the
        // handler with one for the new item.
        helper.getView(R.id.installButton).setOnClickListener(v -> {
            if (installClickListener != null) {
                installClickListener.onInstall(item);
            }
        });
    }

    public interface OnInstallClickListener {
        void onInstall(App item);
    }
}
