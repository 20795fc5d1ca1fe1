/*
 * Uploads the installed APK as a multipart request together with the token and zuhema, and reports
 * progress and the result through the same ShareResponseData. subscribe first stops a user it
 * finds logged out, then runs OkGoHelper.initForUpload and starts the asynchronous upload, so OkGo
 * callbacks drive the emitter. The observer sees several onNext calls with the same object as
 * progress rises. A final onNext follows with progress 1 and a response holding only the password,
 * then onComplete; any failure ends in onError instead.
 */
package com.app.oldui.share.subscribe;

import com.app.bean.Msg;
import com.app.oldui.share.bean.ShareResponse;
import com.app.oldui.share.bean.ShareResponseData;
import com.app.util.HawkConfig;
import com.app.util.OkGoHelper;
import com.app.util.SharedPreferencesUtils;
import com.app.util.ToolUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Progress;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 内容：将源头apk上传到本地服务器
 */
public class UploadApkSubscribe implements ObservableOnSubscribe<ShareResponseData> {

    private ShareResponseData data;

    public UploadApkSubscribe(ShareResponseData data) {
        this.data = data;
    }

    /**
     * Gson target for the msg payload of the upload reply. Its field names match the JSON keys
     * directly, and only password is copied onward. Gson can still build it despite the private
     * constructor.
     */
    public static class LocalUploadResponse {
        public String expired_time;
        public String app_name;
        public String app_version;
        public String app_size;
        public String icon_url;
        public String password;
        public String download_url;
        public String package_name;
        public boolean is_new;
        public String zuhema;

        private LocalUploadResponse() {
        }
    }

    private void uploadToLocalServer(ObservableEmitter<ShareResponseData> e) {
        File apkFile = new File(data.app.sourceDir);
        String token = new SharedPreferencesUtils(data.context).get(HawkConfig.KEY_TOKEN, null);

        // Retries are turned off, so a failed upload is not sent again; a null zuhema is sent as
        // an empty string.
        OkGo.<String>post(ToolUtils.setApi("application_upload"))
                .isMultipart(true)
                .retryCount(0)
                .params("token", token)
                .params("file", apkFile)
                .params("zuhema", data.zuhema == null ? "" : data.zuhema)
                .execute(new AbsCallback<String>() {
                    // Hands the raw body text to the callbacks without parsing it, or null when
                    // there is no body.
                    @Override
                    public String convertResponse(Response response) throws IOException {
                        ResponseBody body = response.body();
                        if (body != null) {
                            return body.string();
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        if (response.isSuccessful()) {
                            String json = response.body();
                            try {
                                Msg<LocalUploadResponse> msg = new Gson().fromJson(json,
                                        new TypeToken<Msg<LocalUploadResponse>>() {}.getType());
                                
                                // Success needs all three: a parsed message, code 200 and a
                                // payload; anything else becomes onError.
                                if (msg != null && msg.code == 200 && msg.msg != null) {
                                    // 构造ShareResponse
                                    ShareResponse response2 = new ShareResponse();
                                    response2.password = msg.msg.password;
                                    data.response = response2;
                                    // The final emit always carries progress 1, whatever the last
                                    // upload fraction was.
                                    data.progress = (float) 1;
                                    e.onNext(data);
                                    e.onComplete();
                                } else {
                                    // When a payload exists, the error text is msg.toString()
                                    // rather than one of its fields.
                                    String errorMsg = (msg != null && msg.msg != null) ? 
                                        msg.toString() : "上传失败";
                                    e.onError(new RuntimeException(errorMsg));
                                }
                            } catch (Exception ex) {
                                e.onError(new RuntimeException("解析上传响应失败: " + ex.getMessage()));
                            }
                        } else {
                            e.onError(new RuntimeException("上传响应失败: HTTP " + response.code()));
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        super.onError(response);
                        String errorMsg = "上传失败";
                        // The error body text, when present, becomes the error message; otherwise
                        // the generic upload failure text is used.
                        if (response != null && response.body() != null) {
                            errorMsg = response.body();
                        }
                        e.onError(new RuntimeException(errorMsg));
                    }

                    @Override
                    public void uploadProgress(Progress progress) {
                        super.uploadProgress(progress);
                        // progress.fraction runs from 0 to 1, so with 5 MB of 20 MB sent it is
                        // 0.25; the same data object is emitted again on each update.
                        data.progress = progress.fraction;
                        e.onNext(data);
                    }
                });
    }


    @Override
    public void subscribe(@NonNull ObservableEmitter<ShareResponseData> e) {
        // The login check is skipped when data or its context is null.
        if (data != null && data.context != null && !ToolUtils.isLogin(data.context)) {
            e.onError(new RuntimeException("请先登录"));
            return;
        }

        // 初始化OkGo
        OkGoHelper.initForUpload();

        // 直接上传到本地服务
        uploadToLocalServer(e);
    }
}
