/*
 * Emits the server's app settings once, or an error when they can't be had.
 */
package com.app.util.rxjava;

import com.app.bean.Ini;
import com.app.util.http.ApiUtils;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

public class GetIniSubscribe implements ObservableOnSubscribe<Ini> {
    @Override
    public void subscribe(@NonNull ObservableEmitter<Ini> emitter) throws Exception {
        Ini ini = ApiUtils.ini();
        if (ini == null) {
            emitter.onError(new IllegalStateException("no ini"));
            return;
        }
        emitter.onNext(ini);
        emitter.onComplete();
    }
}
