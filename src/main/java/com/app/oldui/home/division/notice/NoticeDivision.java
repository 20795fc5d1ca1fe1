/*
 * The home notice line: on creation it shows the notice of the server's app settings (Ini.notice)
 * in the given text view, scrolling when it is longer than the line.
 */
package com.app.oldui.home.division.notice;

import android.text.TextUtils;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.util.rxjava.GetIniSubscribe;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class NoticeDivision extends DistributeLifecycleEventObserver {

    private final TextView noticeTextView;

    public NoticeDivision(TextView noticeTextView) {
        this.noticeTextView = noticeTextView;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            Observable.create(new GetIniSubscribe()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ini -> {
                        if (!TextUtils.isEmpty(ini.notice)) {
                            noticeTextView.setText(ini.notice);
                            noticeTextView.setSelected(true);
                        }
                    }, throwable -> { });
        }
    }
}
