/*
 * Fetches the contact-service settings over HTTP and keeps the last good reply for one minute.
 * getConfig checks the static cache first. On a miss it calls requestWithRetry, which builds the
 * URL from the app config, takes the shared client from client() and tries up to two hosts, twice
 * each. Only a reply with code 200 and a non-null data block comes back from a request; every
 * other outcome yields null, and null is never cached. invalidateCache clears the shared cache
 * fields, so the next getConfig goes to the network.
 */
package com.app.util.http;

import com.app.base.MyApplication;
import com.app.bean.Config;
import com.app.util.HawkConfig;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 拉取「联系客服」配置：先请求配置中的域名，失败时换备用域名重试，成功结果缓存 60 秒。
 */
public class ContactServiceApi {

    /**
     * Cache lifetime in milliseconds: a reply stored at time 1000 is still served at 60999 and is
     * fetched again from 61000 on.
     */
    private static final long CACHE_TTL_MS = 60000L;
    private static final String PATH = "/wen/api_contact_service.php";
    /**
     * Last good reply; sCacheAt holds the clock time taken just before the request that produced
     * it.
     */
    private static ContactServiceConfig sCache;
    private static long sCacheAt;
    /**
     * Built once by client() and reused by every request; volatile so the unlocked first check
     * sees a fully built client.
     */
    private static volatile OkHttpClient sClient;

    /** 接口返回结构 */
    public static class ContactServiceConfig {
        public int code;
        public String msg;
        public Data data;

        /**
         * Field names must match the JSON keys, so renaming one leaves that value null in parsed
         * replies.
         */
        public static class Data {
            public String qr_code;   // 二维码
            public String qq_group; // QQ 群
            public String title;     // 标题
            public String subtitle; // 副标题
            public String qr_text;   // 二维码文字
        }
    }

    private static OkHttpClient client() {
        if (sClient != null) return sClient;
        // Read before the lock. When the app's download client exists, the new client is derived
        // from it with 10 s timeouts; otherwise a fresh builder with the TLS 1.2 setup is used.
        OkHttpClient base = MyApplication.getDownloadHttpClient();
        synchronized (ContactServiceApi.class) {
            // Second check inside the lock, so two threads that both passed the first check build
            // only one client.
            if (sClient == null) {
                if (base != null) {
                    sClient = base.newBuilder()
                            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                            .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                            .build();
                } else {
                    sClient = Tls12Config.enableTls12(new OkHttpClient.Builder()
                            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                            .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS))
                            .build();
                }
            }
        }
        return sClient;
    }

    /** 主域名与备用域名互换，其他地址返回 null */
    private static String alternateUrl(String url) {
        // A URL holding both names takes this branch, and replace swaps every occurrence, not just
        // the first.
        if (url.contains("primary.example")) return url.replace("primary.example", "backup.example");
        if (url.contains("backup.example")) return url.replace("backup.example", "primary.example");
        return null;
    }

    /** 同步拉取配置，60 秒内复用成功结果；由调用方在后台线程调用 */
    public static ContactServiceConfig getConfig() {
        long now = System.currentTimeMillis();
        ContactServiceConfig cached = sCache;
        // Age counts from the start of the request that filled the cache, not from when it
        // finished.
        if (cached != null && now - sCacheAt < CACHE_TTL_MS) {
            return cached;
        }
        ContactServiceConfig config = requestWithRetry();
        // A null result goes back to the caller and leaves the cache as it was.
        if (config != null && config.code == 200) {
            sCache = config;
            sCacheAt = now;
        }
        return config;
    }

    public static void invalidateCache() {
        sCache = null;
        sCacheAt = 0L;
    }

    private static ContactServiceConfig requestWithRetry() {
        Config appConfig = HawkConfig.CONFIG;
        String baseUrl = appConfig == null ? null : appConfig.www;
        // A missing config or an empty www returns null before any request is made.
        if (baseUrl == null || baseUrl.isEmpty()) return null;
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

        String url1 = baseUrl + PATH;
        OkHttpClient c = client();
        if (c == null) return null;

        // The second entry is null when url1 contains neither host name, and then only url1 is
        // tried.
        String[] attempts = new String[] { url1, alternateUrl(url1) };
        for (String url : attempts) {
            if (url == null) continue;
            // 每个地址最多尝试两次
            for (int i = 0; i < 2; i++) {
                // Attempts run back to back with no pause, at most four requests in total.
                Response response = null;
                try {
                    Request request = new Request.Builder().url(url).get().build();
                    response = c.newCall(request).execute();
                    // A non-2xx status, a missing body, a parse error or a reply lacking code 200
                    // and data counts as a failed attempt, and the loop moves on.
                    if (response.isSuccessful() && response.body() != null) {
                        String json = response.body().string();
                        ContactServiceConfig config = new Gson().fromJson(json, ContactServiceConfig.class);
                        if (config != null && config.data != null && config.code == 200) {
                            return config;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Also runs on the success path, after the body has already been read into
                    // json.
                    if (response != null) {
                        response.close();
                    }
                }
            }
        }
        return null;
    }
}
