/*
 * Sets OkGo up for large uploads: long timeouts, so an APK has time to go through.
 */
package com.app.util;

import com.lzy.okgo.OkGo;

import java.util.concurrent.TimeUnit;

public class OkGoHelper {

    public static void initForUpload() {
        OkGo.getInstance().setOkHttpClient(OkGo.getInstance().getOkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .build());
    }
}
