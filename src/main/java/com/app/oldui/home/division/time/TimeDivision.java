/*
 * Keeps a clock label showing the current hour and minute while its owner lives: on the create
 * event it keeps the owner as the home activity and starts a self-reposting runnable on a Handler,
 * and on the destroy event it clears that Handler's queue, which ends the loop.
 */
package com.app.oldui.home.division.time;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;

import android.os.Handler;
import android.widget.TextView;

import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.oldui.home.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeDivision extends DistributeLifecycleEventObserver {

    private Handler handler;
    private TextView timeTextView;
    private HomeActivity activity;

    public TimeDivision(TextView timeTextView) {
        this.timeTextView = timeTextView;
        // A Handler built with no Looper binds to the constructing thread's looper, so this object
        // must be created on the thread that may update the TextView.
        this.handler = new Handler();
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
                activity = (HomeActivity) source;
                initView();
                initData();
                break;
            case ON_DESTROY:
                // A null token removes every pending callback and message, including the reposting
                // clock runnable.
                handler.removeCallbacksAndMessages(null);
                break;
        }
    }

    private void initData() {
        // Refresh the clock once per second until the owner is destroyed
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshTime();
                handler.postDelayed(this, 1000L);
            }
        });
    }

    private void initView() {

    }

    private void refreshTime() {
        // HH is 24-hour time, so 9:05 in the evening shows as 21:05.
        String time = new SimpleDateFormat("HH:mm").format(new Date());
        timeTextView.setText(time);
    }

}
