/*
 * Caches the acceleration feature's switch, QR URL, texts and direct base in
 * SharedPreferencesUtils, and stores the status expiry per user ID. prefetch fills the config keys
 * from the tisu_config endpoint on a background thread, and the getters read those keys with
 * fallbacks. fetchStatus posts the token to the status API and stores the returned until under a
 * key suffixed with the user ID. isAccelerated compares that stored value with the current time in
 * seconds. checkGate uses this cached state to decide whether a popup is needed, and asks the
 * server only when the cache says accelerated.
 */
package com.app.util.tisu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.app.base.MyApplication;
import com.app.util.DomainSelector;
import com.app.util.HawkConfig;
import com.app.util.SharedPreferencesUtils;
import com.app.util.ToolUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * 提速功能统一管理器：开关/二维码/文案 + 加速状态都从本地轻量缓存读取，零网络延迟。
 * 业务侧只需要两个入口：
 *   {@link #prefetch} 启动时静默打一次预热；
 *   {@link #checkGate} 提速入口判断当前是否要弹提速卡片。
 */
public class TisuManager {

    /**
     * KEY_UNTIL is only a prefix; untilKey appends the user ID to it.
     */
    private static final String KEY_ENABLED      = "tisu_enabled";
    private static final String KEY_QR_URL       = "tisu_qr_url";
    private static final String KEY_TITLE        = "tisu_title";
    private static final String KEY_SUBTITLE     = "tisu_subtitle";
    private static final String KEY_UNTIL        = "tisu_until";
    private static final String KEY_DIRECT_BASE  = "tisu_direct_base";

    private static final String DEFAULT_TITLE    = "扫码免费加速下载";
    private static final String DEFAULT_SUBTITLE = "微信扫码观看视频，免费加速3小时";

    /** 同一进程内仅允许一个 checkGate 请求在飞，避免重复请求 */
    private static final AtomicBoolean GATE_CHECKING = new AtomicBoolean(false);

    private TisuManager() {
    }

    // ========== 开关 / 配置（本地缓存，零延迟）==========

    public static boolean isEnabled() {
        // Only a cached value of exactly 1 enables the feature; any other number disables it.
        return getInt(new SharedPreferencesUtils(MyApplication.get()), KEY_ENABLED) == 1;
    }

    public static String getQrUrl() {
        return getString(new SharedPreferencesUtils(MyApplication.get()), KEY_QR_URL);
    }

    public static String getTitle() {
        String v = getString(new SharedPreferencesUtils(MyApplication.get()), KEY_TITLE);
        // An empty cached title, as stored when the server omits the field, falls back to
        // DEFAULT_TITLE.
        return TextUtils.isEmpty(v) ? DEFAULT_TITLE : v;
    }

    public static String getSubtitle() {
        String v = getString(new SharedPreferencesUtils(MyApplication.get()), KEY_SUBTITLE);
        return TextUtils.isEmpty(v) ? DEFAULT_SUBTITLE : v;
    }

    /** 直连拉链地址：优先用缓存配置，回退 config.directBase */
    public static String getDirectBase() {
        String v = getString(new SharedPreferencesUtils(MyApplication.get()), KEY_DIRECT_BASE);
        if (!TextUtils.isEmpty(v)) {
            return v;
        }
        com.app.bean.Config cfg = com.app.util.HawkConfig.CONFIG;
        // An empty string when no direct base is cached and no config is loaded.
        return cfg == null ? "" : cfg.directBase;
    }

    // ========== 提速状态（本地记录到期时间戳，无网络） ==========

    /** 加速到期时间戳（秒，0=未提速）：以服务端值为准（fetchStatus 时刷新） */
    public static long getUntil() {
        int uid = currentUid();
        // A user ID of zero or below has no per-user key, so the state reads as not accelerated.
        if (uid <= 0) {
            return 0L;
        }
        return new SharedPreferencesUtils(MyApplication.get()).get(untilKey(uid), 0L);
    }

    private static String untilKey(int uid) {
        // For example, user 42 gives tisu_until_42, so switching accounts does not carry over
        // another user's expiry.
        return KEY_UNTIL + "_" + uid;
    }

    /** 当前是否处于提速有效期内 */
    public static boolean isAccelerated() {
        // With until 1000 and now 999, this is true; equal values count as expired.
        return getUntil() > System.currentTimeMillis() / 1000L;
    }

    private static void setUntil(final long until) {
        int uid = currentUid();
        // Writes are skipped without a valid user ID, matching getUntil.
        if (uid <= 0) {
            return;
        }
        new SharedPreferencesUtils(MyApplication.get()).put(untilKey(uid), until);
    }

    private static int currentUid() {
        return new SharedPreferencesUtils(MyApplication.get()).get(HawkConfig.KEY_USER_ID);
    }

    // ========== 提速入口判定 ==========

    public interface GateCallback {
        /** needPopup=false 直接放行；true 弹出提速卡片 */
        void onResult(boolean needPopup);
    }

    /**
     * 判断当前是否需要弹出提速卡片：
     * - 功能关闭 / 未登录：直接放行，不请求
     * - 本地显示不在提速中：直接弹卡片，不请求
     * - 本地显示在提速中：请求 status 确认，服务端到期已过则弹卡片
     * 同一进程内仅允许一个 checkGate 请求在飞（在飞时不回调），回调固定切到主线程。
     */
    public static void checkGate(final Context context, final GateCallback callback) {
        if (callback == null) {
            return;
        }
        // These early results are delivered on the calling thread, unlike the network branch
        // below.
        if (!isEnabled() || !ToolUtils.isLogin(context)) {
            callback.onResult(false);
            return;
        }
        if (!isAccelerated()) {
            // 本地明确不在提速中（到期/未开通）→ 弹卡片
            callback.onResult(true);
            return;
        }
        // 本地显示在提速中：查 status 确认（失败按本地缓存判断）
        if (!GATE_CHECKING.compareAndSet(false, true)) {
            // A second call while a check is in flight returns with no callback at all, so callers
            // must not wait on it.
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                long until = fetchStatus(context);
                // The flag is cleared before deciding, so a new check can start while this result
                // is being posted.
                GATE_CHECKING.set(false);
                boolean needPopup;
                if (until >= 0) {
                    // A server until of 0 gives true. A value equal to now also counts as expired,
                    // matching isAccelerated.
                    needPopup = until <= System.currentTimeMillis() / 1000L;
                } else {
                    // On -1 the cache was not overwritten, so this usually repeats the earlier
                    // accelerated answer (no popup) unless the expiry passed during the request.
                    needPopup = !isAccelerated();
                }
                final boolean finalNeedPopup = needPopup;
                // A main-looper handler is created for each call, so the callback runs on the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(finalNeedPopup);
                    }
                });
            }
        }, "tisu-gate").start();
    }

    /**
     * 向服务端拉取提速状态，并写入本地缓存。
     *
     * @return 加速到期时间戳（秒）；不大于当前时间=未提速；-1=请求失败（调用方按缓存降级）
     */
    public static long fetchStatus(final Context context) {
        String token = ToolUtils.token(context);
        if (TextUtils.isEmpty(token)) {
            // Without a token, no request is made.
            return -1;
        }
        try {
            // execute() blocks, so this must not be called on the main thread; both callers here
            // call it from worker threads.
            Response r = OkGo.<String>post(ToolUtils.setApi("application_tisu_status"))
                    .params("token", token)
                    .execute();
            String json = r.body() == null ? "" : r.body().string();
            // Closed after the body is read into a string.
            r.close();
            if (TextUtils.isEmpty(json)) {
                return -1;
            }
            JsonObject an = new Gson().fromJson(json, JsonObject.class);
            // Accepted only when code yields 200 and msg is a JsonObject object. Anything else,
            // including an exception caught below, returns -1 and leaves the cache unchanged.
            if (an != null && an.has("code") && an.get("code").getAsInt() == 200
                    && an.has("msg") && an.get("msg") instanceof JsonObject) {
                // A missing until, or one rejected by getLong, reads as 0, which is stored and
                // means not accelerated.
                long until = getLong(an.getAsJsonObject("msg"), "until");
                setUntil(until);
                return until;
            }
            return -1;
        } catch (Throwable ignore) {
            return -1;
        }
    }

    // ========== JSON 安全取值 ==========

    private static int getInt(JsonObject o, String k) {
        try {
            // Returns 0 when the key is absent, holds a JsonNull value or throws while being
            // read. getLong and getString follow the same pattern with 0 and an empty string.
            if (o.has(k) && !(o.get(k) instanceof JsonNull)) {
                return o.get(k).getAsInt();
            }
        } catch (Throwable ignore) {
        }
        return 0;
    }

    private static long getLong(JsonObject o, String k) {
        try {
            if (o.has(k) && !(o.get(k) instanceof JsonNull)) {
                return o.get(k).getAsLong();
            }
        } catch (Throwable ignore) {
        }
        return 0;
    }

    private static String getString(JsonObject o, String k) {
        try {
            if (o.has(k) && !(o.get(k) instanceof JsonNull)) {
                return o.get(k).getAsString();
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    private static String getString(SharedPreferencesUtils sp, String k) {
        // The empty-string default makes unset keys look the same as blank server values.
        return sp.get(k, "");
    }

    private static int getInt(SharedPreferencesUtils sp, String k) {
        return sp.get(k);
    }

    // ========== 后台拉取 config（仅维护缓存）==========

    /** 拉取 tisu_config 并写入本地缓存，供二维码/文案/开关用（阻塞调用，需在后台线程）。 */
    private static void refreshConfig(final Context context) throws IOException {
        String base = apiBase();
        // With no base address, no request is made and the cache is left as it was.
        if (TextUtils.isEmpty(base)) {
            return;
        }
        // The _t timestamp makes each URL unique, so an intermediate cache cannot serve an old
        // response.
        Response r = OkGo.<String>get(base + "/api.php?act=tisu_config&_t=" + System.currentTimeMillis())
                .execute();
        String json = r.body() == null ? "" : r.body().string();
        r.close();
        if (TextUtils.isEmpty(json)) {
            return;
        }
        JsonObject an = new Gson().fromJson(json, JsonObject.class);
        // Same code and msg check as fetchStatus. If it fails, the previous cache is kept.
        if (an != null && an.has("code") && an.get("code").getAsInt() == 200
                && an.has("msg") && an.get("msg") instanceof JsonObject) {
            JsonObject msg = an.getAsJsonObject("msg");
            SharedPreferencesUtils sp = new SharedPreferencesUtils(context);
            // Every field is written even when absent, so a field missing from an accepted
            // response resets its cached value to 0 or an empty string.
            sp.put(KEY_ENABLED, getInt(msg, "enabled"));
            sp.put(KEY_QR_URL, getString(msg, "qr_url"));
            sp.put(KEY_TITLE, getString(msg, "title"));
            sp.put(KEY_SUBTITLE, getString(msg, "subtitle"));
            sp.put(KEY_DIRECT_BASE, getString(msg, "direct_base"));
        }
    }

    /** api 基址：优先 DomainSelector 当前域，回退默认 config.www */
    private static String apiBase() {
        String base = DomainSelector.getCurrent();
        if (TextUtils.isEmpty(base) && HawkConfig.CONFIG != null) {
            base = HawkConfig.CONFIG.www;
        }
        // Never returns null, so callers need only the isEmpty check.
        return base == null ? "" : base;
    }

    /**
     * 启动时预热一次配置拉取（静默，不阻塞 UI）。
     * 功能是否开启由服务端 config.enabled 决定。
     */
    public static void prefetch(final Context context) {
        // Each call starts a new thread, and every exception, including IOException from
        // refreshConfig, is swallowed, so a failed fetch leaves the old cache in place.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshConfig(context);
                } catch (Throwable ignore) {
                }
            }
        }, "tisu-config").start();
    }
}
