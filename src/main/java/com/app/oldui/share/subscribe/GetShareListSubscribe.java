/*
 * Fetches the signed-in user's share list and emits the parsed Msg once, or else an error. The
 * request runs asynchronously through an OkGo callback, so the emitter is driven from that
 * callback after subscribe has returned.
 */
package com.app.oldui.share.subscribe;

import android.content.Context;

import com.app.bean.Msg;
import com.app.oldui.share.bean.ShareItem;
import com.app.util.ToolUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.util.List;

/**
 * 内容：获取分享的列表
 */
public class GetShareListSubscribe implements ObservableOnSubscribe<Msg<?>> {

    private Context context;

    public GetShareListSubscribe(Context context) {
        this.context = context;
    }

    @Override
    public void subscribe(@NonNull ObservableEmitter<Msg<?>> emitter) {

        String token = ToolUtils.token(context);
        // Without a token no request is sent, and the observer gets a not-logged-in error at once.
        if (token == null) {
            emitter.onError(new Exception("未登录"));
            return;
        }
        OkGo.<String>post(ToolUtils.setApi("application_share_list"))
                .params("token", token)
                .execute(new StringCallback() {
                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        super.onError(response);
                        // The HTTP failure detail is dropped and replaced by one generic list
                        // error.
                        emitter.onError(new Exception("获取分享列表失败"));
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        String json = response.body();
                        try {
                            // The body is parsed as Msg<List<ShareItem>> but typed as Msg<?>, so
                            // the consumer has to cast msg to that list; a non-200 code is still
                            // emitted as a normal item.
                            Msg<?> msg = new Gson().fromJson(json, new TypeToken<Msg<List<ShareItem>>>() {
                            }.getType());
                            emitter.onNext(msg);
                            emitter.onComplete();
                        } catch (Throwable throwable) {
                            emitter.onError(throwable);
                        }
                    }
                });

    }
}
