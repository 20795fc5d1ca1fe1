/*
 * Helpers shared by the screens: API addresses on the configured server, the signed-in token, and
 * the cached VIP expiry.
 */
package com.app.util;

import android.content.Context;
import android.text.TextUtils;

import com.app.bean.User;
import com.app.util.http.ApiUtils;

public class ToolUtils {
    private static final String KEY_VIP_EXPIRE = "vip_expire";

    /** The address of one API action on the configured server. */
    public static String setApi(String name) {
        return HawkConfig.CONFIG.www + "/api.php?act=" + name;
    }

    public static String token(Context context) {
        return new SharedPreferencesUtils(context).get(HawkConfig.KEY_TOKEN, null);
    }

    public static boolean isLogin(Context context) {
        return !TextUtils.isEmpty(token(context));
    }

    /** Keeps the VIP expiry (epoch seconds) that the server last gave. */
    public static void cacheVipExpire(Context context, long vip) {
        new SharedPreferencesUtils(context).put(KEY_VIP_EXPIRE, vip);
    }

    /** True while signed in and the cached VIP expiry is still ahead. */
    public static boolean isVipValidCached(Context context) {
        return isLogin(context)
                && new SharedPreferencesUtils(context).get(KEY_VIP_EXPIRE, 0L) > System.currentTimeMillis() / 1000L;
    }

    /** Asks the server for the user again in the background and caches its VIP expiry. */
    public static void refreshUserCacheAsync(Context context) {
        final Context appContext = context.getApplicationContext();
        final String token = token(appContext);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        new Thread(() -> {
            try {
                User user = ApiUtils.my(token);
                if (user != null) {
                    cacheVipExpire(appContext, user.vip);
                }
            } catch (Exception ignored) {
            }
        }).start();
    }
}
