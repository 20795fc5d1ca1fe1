/*
 * Fetches one app's details for an RxJava Observable by posting the Intent's id extra to the
 * application_view API. It parses the JSON reply as a Msg wrapping an App, then emits that App
 * once and completes.
 */
package com.app.oldui.detail;

import android.content.Intent;

import com.app.bean.App;
import com.app.bean.Msg;
import com.app.util.ToolUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.io.IOException;

import okhttp3.Response;

public class GetAppDetailSubscribe implements ObservableOnSubscribe<App> {

    private Intent intent;

    public GetAppDetailSubscribe(Intent intent) {
        this.intent = intent;
    }

    @Override
    public void subscribe(@NonNull ObservableEmitter<App> emitter) throws IOException {
        // Blocks the subscribing thread, and an Intent without an id extra sends id 0.
        Response execute = OkGo.<String>post(ToolUtils.setApi("application_view"))
                .params("id", intent.getIntExtra("id", 0))
                .execute();
        String data = execute.body().string();
        execute.close();
        // The TypeToken keeps the App type argument, so Gson builds msg.msg as an App and the cast
        // below holds.
        Msg msg = new Gson().fromJson(data, new TypeToken<Msg<App>>() {
        }.getType());
        App appData = (App) msg.msg;
        emitter.onNext(appData);
        emitter.onComplete();
    }
}
