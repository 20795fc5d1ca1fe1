/*
 * Shows each image URL in the list as a center-cropped, rounded thumbnail loaded by Glide into the
 * item layout's ImageView.
 */
package com.app.oldui.detail;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tvzhushou.app.R;

public class PicsAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public PicsAdapter() {
        // Null initial data means the adapter starts empty until items are set.
        super(R.layout.old_item_detail_pics, null);
    }

    @Override
    public void convert(BaseViewHolder baseViewHolder, String s) {
        // One error drawable is used as placeholder while loading, on load failure and on a null
        // URL. Cropping is applied before rounding, so the corners are cut on the cropped bitmap,
        // with a radius taken from a dimension resource in pixels.
        Glide.with(mContext)
                .load(s)
                .error(R.drawable.old_img_error)
                .placeholder(R.drawable.old_img_error)
                .fallback(R.drawable.old_img_error)
                .transform(new MultiTransformation(
                        new CenterCrop(),
                        new RoundedCorners((int) mContext.getResources().getDimension(R.dimen.old_corners))
                ))
                .into((ImageView) baseViewHolder.getView(R.id.imageView));
    }
}
