/*
 * Shows each ApkInfo in a list as one cell built from the old_item_usb_apk layout, with the
 * package icon, the application label and the APK's file name.
 */
package com.app.oldui.home.node.usb;

import android.widget.ImageView;
import android.widget.TextView;

import com.app.bean.ApkInfo;
import com.tvzhushou.app.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

public class UsbInstallAdapter extends BaseQuickAdapter<ApkInfo, BaseViewHolder> {
    public UsbInstallAdapter() {
        // Starts with an empty list; UsbInstallFragment replaces the contents through setNewData
        // after every scan.
        super(R.layout.old_item_usb_apk, new ArrayList<>());
    }

    @Override
    public void convert(BaseViewHolder helper, ApkInfo item) {
        ImageView iconView = (ImageView)helper.getView(R.id.apk_icon);
        iconView.setImageDrawable(item.getIcon());

        TextView nameView = (TextView)helper.getView(R.id.apk_name);
        nameView.setText(item.getAppName());

        TextView fileNameView = (TextView)helper.getView(R.id.apk_file_name);
        fileNameView.setText(item.getFileName());
    }
}
