/*
 * View binding of layout old_home_activity, in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.app.oldui.home.view.MyTextView;
import com.app.oldui.home.view.TabListRecyclerView;
import com.tvzhushou.app.R;

public final class OldHomeActivityBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TabListRecyclerView tabListView;
    public final ViewPager contentViewPager;
    public final TextView noticeTextView;
    public final TextView timeTextView;
    public final MyTextView myTextView;
    public final MyTextView systemInfoButton;

    private OldHomeActivityBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.tabListView = rootView.findViewById(R.id.tabListView);
        this.contentViewPager = rootView.findViewById(R.id.contentViewPager);
        this.noticeTextView = rootView.findViewById(R.id.noticeTextView);
        this.timeTextView = rootView.findViewById(R.id.timeTextView);
        this.myTextView = rootView.findViewById(R.id.myTextView);
        this.systemInfoButton = rootView.findViewById(R.id.systemInfoButton);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static OldHomeActivityBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.old_home_activity, null, false));
    }

    public static OldHomeActivityBinding bind(View view) {
        return new OldHomeActivityBinding((LinearLayout) view);
    }
}
