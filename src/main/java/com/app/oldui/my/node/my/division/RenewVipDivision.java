/*
 * The renew button of the account page: opens the renewal screen for a result, so the user strip
 * reads the account again when it returns.
 */
package com.app.oldui.my.node.my.division;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.oldui.my.node.renew.RenewVipActivity;

public class RenewVipDivision extends DistributeLifecycleEventObserver {
    private final View renewVipButton;

    public RenewVipDivision(View renewVipButton) {
        this.renewVipButton = renewVipButton;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            final Fragment fragment = (Fragment) source;
            renewVipButton.setOnClickListener(v ->
                    fragment.startActivityForResult(new Intent(fragment.getActivity(), RenewVipActivity.class), 1));
        }
    }
}
