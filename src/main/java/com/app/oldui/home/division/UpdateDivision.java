/*
 * Checks for a different app build each time the home activity is created or resumed. Each check
 * builds an Ini through GetIniSubscribe on the io scheduler and delivers it on the main thread;
 * none starts while one is still running, and the activity's destruction disposes it.
 * The observer keeps the last value from onNext. On completion it compares the installed version
 * name with ini.appBb, and a mismatch shows a non-cancelable dialog whose button opens
 * AppUpdateActivity.
 */
package com.app.oldui.home.division;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.bean.Ini;
import com.app.oldui.home.HomeActivity;
import com.app.oldui.update.AppUpdateActivity;
import com.app.util.AppDialog;
import com.app.util.rxjava.GetIniSubscribe;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class UpdateDivision extends DistributeLifecycleEventObserver {
    private HomeActivity activity;
    /** The running check, disposed when the activity is destroyed. */
    private Disposable disposable;

    /**
     * Any difference counts, not only a higher version: installed "1.2" against "1.1" still
     * returns true, and equal strings return false. Failures are swallowed by the catch and give
     * false, including a null ini when no item arrived.
     */
    private boolean checkUpdate(Ini ini){
        try{
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            if(!TextUtils.equals(packageInfo.versionName, ini.appBb)){
                return true;
            }
        }catch (Throwable throwable){

        }
        return false;
    }

    private void initData() {
        // A check still running is kept rather than joined by another; the chain reports
        // itself disposed once it has ended.
        if (disposable != null && !disposable.isDisposed()) {
            return;
        }
        Observer<Ini> observer = new Observer<Ini>() {
            public Ini ini;
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(@NonNull Ini ini) {
                // Only the latest emitted value is kept, and onComplete reads it.
                this.ini = ini;
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if(activity.getSupportFragmentManager().isDestroyed()){
                    return;
                }
            }

            @Override
            public void onComplete() {
                // Nothing is shown while the fragment manager reports isDestroyed() as true.
                if(activity.getSupportFragmentManager().isDestroyed()){
                    return;
                }
                if(checkUpdate(ini)){
                    showUpdate(ini);
                }
            }
        };
        Observable.create(new GetIniSubscribe()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    private void showUpdate(Ini ini) {
        // The dialog text comes from ini.appNshow, and the button callback starts the update
        // screen.
        Dialog dialog = AppDialog.tip(activity,"发现新版本！",ini.appNshow,"更新",()->{
            Intent intent = new Intent(activity, AppUpdateActivity.class);
            activity.startActivity(intent);
        });
        if(dialog!=null) dialog.setCancelable(false);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event){
            case ON_CREATE:
                activity = (HomeActivity) source;
            // ON_CREATE has no break, so it falls through: creation captures the activity and then
            // runs the check, and each later resume runs it again.
            case ON_RESUME:
                initData();
                break;
            case ON_DESTROY:
                if (disposable != null) {
                    disposable.dispose();
                }
                break;
            default:
                break;
        }
    }
}
