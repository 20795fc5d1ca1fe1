/*
 * Makes a screen's back view go back, as the Back key does.
 */
package com.app.base.activity.division;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;

/**
 * Each host gets one back-view listener, set when the host reaches ON_CREATE; later events do
 * nothing.
 */
public class BackViewDivision extends DistributeLifecycleEventObserver {
    private final View backView;

    public BackViewDivision(View backView) {
        this.backView = backView;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            // A fragment host goes back through its activity, fetched with requireActivity, so the
            // fragment must be attached by then. Any other host is cast to FragmentActivity, so
            // only those two kinds of host fit.
            final FragmentActivity activity = source instanceof Fragment
                    ? ((Fragment) source).requireActivity() : (FragmentActivity) source;
            backView.setOnClickListener(v -> activity.onBackPressed());
        }
    }
}
