/*
 * Checks the chosen app's display label against the server's share blacklist before sharing
 * continues, and passes the same ShareResponseData on unchanged when the server answers 200.
 */
package com.app.oldui.share.subscribe;

import com.app.bean.Msg;
import com.app.oldui.share.bean.ShareResponseData;
import com.app.util.ToolUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.io.IOException;

import okhttp3.Response;

public class CheckBlacklistSubscribe implements ObservableOnSubscribe<ShareResponseData> {

    private ShareResponseData data;

    public CheckBlacklistSubscribe(ShareResponseData data) {
        this.data = data;
    }

    @Override
    public void subscribe(@NonNull ObservableEmitter<ShareResponseData> e) throws IOException {

        // The value sent is the label resolved through the stored context's package manager, not
        // the package name.
        String name = data.app.loadLabel(data.context.getPackageManager()).toString();

        // Calling execute() without a callback blocks the subscribing thread until the response
        // arrives, so this cannot run on the Android main thread.
        Response okgoRes = OkGo.<String>post(ToolUtils.setApi("application_share_blacklist"))
                .params("name", name)
                .execute();
        String shareJson = okgoRes.body().string();
        okgoRes.close();

        Msg<String> msg = new Gson().fromJson(shareJson, new TypeToken<Msg<String>>() {
        }.getType());
        // Any other code ends the chain, because an exception thrown inside subscribe reaches the
        // observer as onError carrying the server's message.
        if (msg.code != 200) {
            throw new RuntimeException(msg.msg);
        }
        e.onNext(data);
        e.onComplete();
    }
}
