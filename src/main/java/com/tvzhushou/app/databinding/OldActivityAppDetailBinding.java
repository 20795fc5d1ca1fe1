/*
 * View binding of layout old_activity_app_detail (the app detail screen), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class OldActivityAppDetailBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView androidTextView;
    public final Button appFeedbackButton;
    public final ImageView appImageView;
    public final ImageView backImageView;
    public final TextView categoryTextView;
    public final FrameLayout contentLayout;
    public final Button deleteButton;
    public final TextView detailTextView;
    public final Button installButton;
    public final TextView nameTextView;
    public final Button openButton;
    public final RecyclerView picListView;
    public final TextView ratingTextView;
    public final TextView sizeTextView;
    public final Button uninstallButton;
    public final TextView versionTextView;

    public OldActivityAppDetailBinding(LinearLayout rootView,
                                       TextView androidTextView,
                                       Button appFeedbackButton,
                                       ImageView appImageView,
                                       ImageView backImageView,
                                       TextView categoryTextView,
                                       FrameLayout contentLayout,
                                       Button deleteButton,
                                       TextView detailTextView,
                                       Button installButton,
                                       TextView nameTextView,
                                       Button openButton,
                                       RecyclerView picListView,
                                       TextView ratingTextView,
                                       TextView sizeTextView,
                                       Button uninstallButton,
                                       TextView versionTextView) {
        this.rootView = rootView;
        this.androidTextView = androidTextView;
        this.appFeedbackButton = appFeedbackButton;
        this.appImageView = appImageView;
        this.backImageView = backImageView;
        this.categoryTextView = categoryTextView;
        this.contentLayout = contentLayout;
        this.deleteButton = deleteButton;
        this.detailTextView = detailTextView;
        this.installButton = installButton;
        this.nameTextView = nameTextView;
        this.openButton = openButton;
        this.picListView = picListView;
        this.ratingTextView = ratingTextView;
        this.sizeTextView = sizeTextView;
        this.uninstallButton = uninstallButton;
        this.versionTextView = versionTextView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
