/*
 * Makes a text view, supplied through the constructor, open MyActivity from the home activity when
 * tapped. The click listener is installed at ON_CREATE, which is also when the activity reference
 * it needs is captured.
 */
package com.app.oldui.home.division;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.oldui.home.HomeActivity;
import com.app.oldui.my.MyActivity;

public class MyDivision extends DistributeLifecycleEventObserver {
    private HomeActivity activity;

    private TextView myTextView;

    public MyDivision(TextView myTextView){
        this.myTextView = myTextView;
    }

    private void initView() {
        myTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This relies on activity having been set in the ON_CREATE branch before any tap
                // can arrive.
                activity.startActivity(new Intent(activity, MyActivity.class));
            }
        });
    }

    private void initData() {

    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event){
            case ON_CREATE:
                // Assigned before initView, so the listener registered there always finds an
                // activity to start from.
                activity = (HomeActivity) source;
                initView();
                initData();
                break;
            default:
                break;
        }

    }
}
