/*
 * Uses the installed APK's MD5 to ask the server whether it already holds the file, and if so
 * shares it without an upload. A 200 from the check endpoint triggers a second request that shares
 * by MD5 with the saved token and zuhema. Only a 200 from that request fills response and sets
 * progress to 1. Every other outcome, including parse failures and other codes, still emits data
 * with response left as it was and then completes.
 */
package com.app.oldui.share.subscribe;

import com.app.bean.Msg;
import com.app.oldui.share.bean.ShareResponse;
import com.app.oldui.share.bean.ShareResponseData;
import com.app.util.HawkConfig;
import com.app.util.MD5;
import com.app.util.SharedPreferencesUtils;
import com.app.util.ToolUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

public class CheckMd5Subscribe implements ObservableOnSubscribe<ShareResponseData> {
    private ShareResponseData data;

    public CheckMd5Subscribe(ShareResponseData data) {
        this.data = data;
    }

    @Override
    public void subscribe(@NonNull ObservableEmitter<ShareResponseData> e) throws IOException {
        File apkFile = new File(data.app.sourceDir);
        // The digest is computed over the APK file at sourceDir on the subscribing thread, before
        // any request is made.
        String apkMd5 = MD5.getFileMd5(apkFile);

        Response okgoRes = OkGo.<String>post(ToolUtils.setApi("application_check_md5"))
                .params("md5", apkMd5)
                .execute();
        // Network failures in this first request happen outside the try, so they reach the
        // observer as errors.
        String checkJson = okgoRes.body().string();
        okgoRes.close();

        try {
            Msg<ShareResponse> msg = new Gson().fromJson(checkJson, new TypeToken<Msg<ShareResponse>>() {
            }.getType());
            if (msg.code == 200) {
                // 开始分享
                String token = new SharedPreferencesUtils(data.context).get(HawkConfig.KEY_TOKEN, null);
                Response okgoRes2 = OkGo.<String>post(ToolUtils.setApi("application_share"))
                        .params("md5", apkMd5)
                        .params("token", token)
                        .params("zuhema", data.zuhema == null ? "" : data.zuhema)
                        .execute();
                String shareJson = okgoRes2.body().string();
                okgoRes2.close();
                Msg<ShareResponse> msg2 = new Gson().fromJson(shareJson, new TypeToken<Msg<ShareResponse>>() {
                }.getType());
                if (msg2.code == 200) {
                    data.response = msg2.msg;
                    data.progress = 1;
                    e.onNext(data);
                    e.onComplete();
                    return;
                }
            }
        } catch (Exception ex) {
            // 尝试获取提示
            try {
                // Control reaches this point when the check body does not parse as a ShareResponse
                // payload, for example when msg is a plain string, or when the share request
                // throws; the check body is then read again as Msg<String>.
                Msg<String> msg = new Gson().fromJson(checkJson, new TypeToken<Msg<String>>() {
                }.getType());
                // Code 201 emits data untouched. Any other code throws into the inner catch, which
                // discards the exception, so control falls through to the final emit.
                if (msg.code == 201) {
                    e.onNext(data);
                    e.onComplete();
                    return;
                } else throw new RuntimeException(msg.msg);
            } catch (Exception ignored) {
            }
        }

        e.onNext(data);
        e.onComplete();
    }
}
