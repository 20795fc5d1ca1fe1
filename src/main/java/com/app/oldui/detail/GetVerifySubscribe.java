/*
 * Gathers verification data on the subscribing thread. It loads the ini config, then tries to
 * fetch the current user with the saved token, and emits one VerifyData before completing.
 */
package com.app.oldui.detail;

import com.app.base.MyApplication;
import com.app.util.HawkConfig;
import com.app.util.SharedPreferencesUtils;
import com.app.util.http.ApiUtils;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.io.IOException;

public class GetVerifySubscribe implements ObservableOnSubscribe<VerifyData> {
    @Override
    public void subscribe(@NonNull ObservableEmitter<VerifyData> emitter) throws IOException {
        VerifyData verifyData = new VerifyData();
        verifyData.ini = ApiUtils.ini();
        // Any failure in the token read or user lookup is swallowed, so user stays null while ini
        // is still emitted.
        try {
            String token = new SharedPreferencesUtils(MyApplication.get()).get(HawkConfig.KEY_TOKEN, null);
            verifyData.user = ApiUtils.my(token);
        } catch (Throwable ignored) {
        }
        emitter.onNext(verifyData);
        emitter.onComplete();
    }
}
