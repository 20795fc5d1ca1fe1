/*
 * Starts a share chain by looking up the installed ApplicationInfo for a package name and wrapping
 * it, together with the context and zuhema, in a fresh ShareResponseData.
 */
package com.app.oldui.share.subscribe;

import android.content.Context;
import android.content.pm.PackageManager;

import com.app.oldui.share.bean.ShareResponseData;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

/**
 * 内容：获取APKsource
 */
public class GetApkSubscribe implements ObservableOnSubscribe<ShareResponseData> {

    private Context context;
    private String packageName;  // 完整包名 如 "com.tencent.mm"
    private String zuhema;

    public GetApkSubscribe(Context context, String packageName) {
        // When no zuhema is given, the field is set to an empty string rather than null.
        this(context, packageName, "");
    }

    public GetApkSubscribe(Context context, String packageName, String zuhema) {
        this.context = context;
        this.packageName = packageName;
        this.zuhema = zuhema;
    }

    @Override
    public void subscribe(@NonNull ObservableEmitter<ShareResponseData> e) throws PackageManager.NameNotFoundException {
        ShareResponseData responseData = new ShareResponseData();
        responseData.context = context;
        // For a package that is not installed, getApplicationInfo throws NameNotFoundException,
        // which the Observable delivers as onError.
        responseData.app = context.getPackageManager().getApplicationInfo(packageName, 0);
        responseData.zuhema = zuhema;
        e.onNext(responseData);
        e.onComplete();
    }

}
