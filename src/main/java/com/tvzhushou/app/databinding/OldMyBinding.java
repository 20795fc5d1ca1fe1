/*
 * View binding of layout old_my (the signed-in user's page), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.tvzhushou.app.R;

public final class OldMyBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TitleBinding title;
    public final LinearLayout userInfoLayout;
    public final FrameLayout contentLayout;
    public final Button exitButton;
    public final Button renewVipButton;
    public final RecyclerView combinationRecyclerView;
    public final RecyclerView appRecyclerView;
    public final Button generateCombinationBtn;
    public final Button uploadAppBtn;
    public final TextView appManageHint;
    public final TextView statCombinationCount;
    public final TextView statAppCount;
    public final TextView statTodayDownload;
    public final TextView statTotalDownload;

    private OldMyBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.title = TitleBinding.bind(rootView.findViewById(R.id.title));
        this.userInfoLayout = rootView.findViewById(R.id.userInfoLayout);
        this.contentLayout = rootView.findViewById(R.id.contentLayout);
        this.exitButton = rootView.findViewById(R.id.exitButton);
        this.renewVipButton = rootView.findViewById(R.id.renewVipButton);
        this.combinationRecyclerView = rootView.findViewById(R.id.combinationRecyclerView);
        this.appRecyclerView = rootView.findViewById(R.id.appRecyclerView);
        this.generateCombinationBtn = rootView.findViewById(R.id.generateCombinationBtn);
        this.uploadAppBtn = rootView.findViewById(R.id.uploadAppBtn);
        this.appManageHint = rootView.findViewById(R.id.appManageHint);
        this.statCombinationCount = rootView.findViewById(R.id.statCombinationCount);
        this.statAppCount = rootView.findViewById(R.id.statAppCount);
        this.statTodayDownload = rootView.findViewById(R.id.statTodayDownload);
        this.statTotalDownload = rootView.findViewById(R.id.statTotalDownload);
    }

    public static OldMyBinding inflate(LayoutInflater inflater) {
        return new OldMyBinding((LinearLayout) inflater.inflate(R.layout.old_my, null, false));
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
