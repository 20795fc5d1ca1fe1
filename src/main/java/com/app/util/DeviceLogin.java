/*
 * Gives the device an account automatically. When no token is stored, it registers with an id
 * derived from the device, then logs in with the same credentials and stores the returned user id
 * and token. loginIfNeeded wraps the caller's Callback so that it fires at most once: either with
 * the network result, or with false after a four-second timeout posted on the main looper.
 * register hands off to login only on accepted codes, and every other outcome ends with
 * onDone(false). The stored token is the shared state: after a successful login, later calls
 * answer true at once.
 */
package com.app.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.app.bean.LoginUser;
import com.app.bean.Msg;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.concurrent.atomic.AtomicBoolean;

import com.google.gson.reflect.TypeToken;

public class DeviceLogin {
    /**
     * Milliseconds before loginIfNeeded reports failure if the register and login chain has not
     * finished.
     */
    private static final long TIMEOUT = 4000L;
    private static final String DEVICE_PASSWORD = "DEVICE_PASSWORD_PLACEHOLDER";

    public static boolean hasLogin(Context context) {
        SharedPreferencesUtils data = new SharedPreferencesUtils(context);
        // Any non-empty stored token counts as logged in; the token is not checked with the
        // server.
        return !TextUtils.isEmpty(data.get(HawkConfig.KEY_TOKEN, null));
    }

    public static void loginIfNeeded(Context context, final Callback callback) {
        if (hasLogin(context)) {
            // When already logged in, the callback runs synchronously before the return.
            if (callback != null) callback.onDone(true);
            return;
        }

        final Context appContext = context.getApplicationContext();
        final AtomicBoolean finished = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        // The array holder lets once refer to the timeout Runnable, which is created after it.
        final Runnable[] timeout = new Runnable[1];
        final Callback once = new Callback() {
            @Override
            public void onDone(boolean ok) {
                // compareAndSet lets only the first of the timeout, a success or a failure reach
                // the caller, even when they arrive on different threads. Every later call returns
                // here.
                if (!finished.compareAndSet(false, true)) return;
                if (timeout[0] != null) handler.removeCallbacks(timeout[0]);
                if (callback != null) callback.onDone(ok);
            }
        };

        timeout[0] = new Runnable() {
            @Override
            public void run() {
                once.onDone(false);
            }
        };
        // The timeout does not cancel the requests. If login succeeds after the timeout has fired,
        // the token is still saved; only the callback is suppressed.
        handler.postDelayed(timeout[0], TIMEOUT);
        register(appContext, once);
    }

    /**
     * Returns null for an empty body or when parsing throws, so callers treat both like a failed
     * reply.
     */
    private static Msg<?> parseMsg(String body) {
        if (TextUtils.isEmpty(body)) return null;
        try {
            return new Gson().fromJson(body, new TypeToken<Msg<Object>>() {
            }.getType());
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static void register(final Context context, final Callback callback) {
        final String account = account(context);
        OkGo.<String>post(ToolUtils.setApi("user_reg"))
                .params("name", account)
                .params("user", account)
                .params("account", account)
                .params("password", DEVICE_PASSWORD)
                .params("markcode", account)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Msg<?> msg = parseMsg(response.body());
                        if (msg == null) {
                            callback.onDone(false);
                            return;
                        }
                        // Codes 200, 115 and 117 all go on to login with the same account. Any
                        // other code, or a body that cannot be parsed, ends with false.
                        if (msg.code == 200 || msg.code == 115 || msg.code == 117) {
                            login(context, account, callback);
                        } else {
                            callback.onDone(false);
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        callback.onDone(false);
                    }
                });
    }

    private static void login(final Context context, String account, final Callback callback) {
        OkGo.<String>post(ToolUtils.setApi("user_logon"))
                .params("name", account)
                .params("user", account)
                .params("account", account)
                .params("password", DEVICE_PASSWORD)
                .params("markcode", account)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        LoginUser loginUser = null;
                        try {
                            Msg<LoginUser> msg = new Gson().fromJson(response.body(), new TypeToken<Msg<LoginUser>>() {
                            }.getType());
                            if (msg != null) loginUser = msg.msg;
                        } catch (Throwable ignore) {
                        }
                        // Success needs a parsed LoginUser with non-null info and a non-empty
                        // token. Anything less reports false and writes nothing.
                        if (loginUser == null || loginUser.info == null || TextUtils.isEmpty(loginUser.token)) {
                            callback.onDone(false);
                            return;
                        }
                        // The user id and token are written before onDone(true) is called.
                        SharedPreferencesUtils data = new SharedPreferencesUtils(context);
                        data.put(HawkConfig.KEY_USER_ID, loginUser.info.id);
                        data.put(HawkConfig.KEY_TOKEN, loginUser.token);
                        // The VIP expiry from info.vip is cached alongside the login data.
                        ToolUtils.cacheVipExpire(context, loginUser.info.vip);
                        callback.onDone(true);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        callback.onDone(false);
                    }
                });
    }

    /**
     * Resolves the account string by reading ANDROID_ID through Settings.System first. An empty
     * result, or the fixed id value listed here, falls through to deviceId.
     */
    private static String account(Context context) {
        String id = null;
        try {
            id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignore) {
        }
        if (TextUtils.isEmpty(id) || "9774d56d682e549c".equals(id)) id = deviceId(context);
        return id;
    }

    private static String deviceId(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignore) {
        }
        // Applies the same rejection rule, then tries Build.SERIAL. An empty or "unknown" serial
        // ends at the constant tv-unknown-device, so every such device shares one account.
        if (TextUtils.isEmpty(id) || "9774d56d682e549c".equals(id)) {
            try {
                id = Build.SERIAL;
            } catch (Throwable ignore) {
            }
        }
        if (TextUtils.isEmpty(id) || "unknown".equals(id)) id = "tv-unknown-device";
        return id;
    }

    /**
     * Receives true when the device is logged in or already was, and false on any failure or on
     * timeout.
     */
    public interface Callback {
        void onDone(boolean success);
    }
}
