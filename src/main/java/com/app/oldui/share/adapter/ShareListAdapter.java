/*
 * Shows a list of ShareItem records in a RecyclerView, one inflated old_item_share row per item,
 * with the name, an icon loaded by Glide, the password and a formatted expiry time. The adapter
 * holds the list reference rather than a copy, and setNewData replaces it wholesale and redraws
 * every row. Row clicks go to an optional OnItemClickListener, which is read when the click
 * happens, so it can be set before or after binding.
 */
package com.app.oldui.share.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.app.oldui.share.bean.ShareItem;
import com.bumptech.glide.Glide;
import com.tvzhushou.app.R;
import com.tvzhushou.app.databinding.OldItemShareBinding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 内容：分享列表的适配器
 */
public class ShareListAdapter extends RecyclerView.Adapter<ShareListAdapter.ViewHolder> {

    private List<ShareItem> dataList;

    private OnItemClickListener listener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_share, parent, false);
        return new ViewHolder(OldItemShareBinding.bind(view));

    }

    public ShareListAdapter(List<ShareItem> data) {
        dataList = data;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before any data arrives.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ShareItem shareItem = dataList.get(position);
        holder.binding.nameTextView.setText(shareItem.name);
        Glide.with(holder.itemView.getContext())
                .load(shareItem.iconUrl)
                .error(R.drawable.old_img_error)
                .placeholder(R.drawable.old_img_error)
                .into(holder.binding.iconImageView);
        holder.binding.passwordTextView.setText(shareItem.password);
        // Formatting uses the device's default time zone and locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // expiredTime is in seconds and is a long, so the multiplication stays in long; for
        // example, 90 becomes 90000 ms.
        Date data = new Date(shareItem.expiredTime * 1000);
        String timeStr = format.format(data);
        holder.binding.expiredTextView.setText(timeStr);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The position passed on is the one captured when the row was bound.
                    listener.onItemClick(shareItem, position);
                }
            }
        });

    }

    public void setNewData(List<ShareItem> data) {
        this.dataList = data;
        notifyDataSetChanged();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public OldItemShareBinding binding;

        public ViewHolder(OldItemShareBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ShareItem data, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
