/*
 * A pager page that builds its view only when it is first shown: onDemandCreateView makes the view
 * and onDemandViewCreated sets it up. Each time the page is shown or left,
 * onViewPagerFragmentResume or onViewPagerFragmentPause runs. The pager's adapter resumes only the
 * page on screen, so the fragment's own resume and pause mark it.
 */
package com.app.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class DemandLoadViewPagerFragment extends BaseFragment {
    private FrameLayout container;
    private boolean demandCreated;

    public abstract View onDemandCreateView();

    public void onDemandViewCreated() {
    }

    public void onViewPagerFragmentResume() {
    }

    public void onViewPagerFragmentPause() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(inflater.getContext());
        demandCreated = false;
        return container;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!demandCreated) {
            demandCreated = true;
            container.addView(onDemandCreateView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            onDemandViewCreated();
        }
        onViewPagerFragmentResume();
    }

    @Override
    public void onPause() {
        if (demandCreated) {
            onViewPagerFragmentPause();
        }
        super.onPause();
    }
}
