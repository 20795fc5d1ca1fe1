/*
 * The app's settings: the server configuration loaded at start, and the keys under which the
 * signed-in user is kept in SharedPreferencesUtils.
 */
package com.app.util;

import android.content.Context;

import com.app.bean.Config;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class HawkConfig {
    public static final String KEY_TOKEN = "token";
    public static final String KEY_USER_ID = "user_id";
    /** Setting that, when present, replaces the server address of assets/config.json. */
    public static final String KEY_SERVER = "server";

    public static Config CONFIG = new Config();

    /** Reads assets/config.json, then lets the server setting point www elsewhere. */
    public static void load(Context context) {
        Config config = null;
        try (Reader reader = new InputStreamReader(context.getAssets().open("config.json"), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, Config.class);
        } catch (Exception ignored) {
        }
        if (config == null) {
            config = new Config();
        }
        String server = new SharedPreferencesUtils(context).get(KEY_SERVER, null);
        if (server != null) {
            config.www = server;
        }
        CONFIG = config;
    }
}
