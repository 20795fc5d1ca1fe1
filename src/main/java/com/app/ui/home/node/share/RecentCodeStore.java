/*
 * Keeps a short, most-recent-first list of share codes, each with an app name, status text and
 * icon, stored as one JSON array string in private SharedPreferences. add reads the current list
 * through getList, puts the new entry at the front, drops any older entry with the same code, caps
 * the list at MAX_SIZE and writes the whole array back. getList rebuilds the items from that
 * string and returns an empty list when nothing is stored or parsing fails.
 */
package com.app.ui.home.node.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentCodeStore {

    private static final String SP_NAME = "recent_codes";
    private static final String KEY_LIST = "recent_codes";
    private static final int MAX_SIZE = 3;

    private RecentCodeStore() {
    }

    public static class Item {
        public String code;     // 分享码
        public String name;     // 应用名
        public String status;   // 应用状态描述
        public String icon;     // 图标（可空）
    }

    public static void add(Context ctx,
                           String code,
                           String appName,
                           String status,
                           String iconUrl) {
        // A null context or empty code makes add a no-op, so no entry ever has an empty code.
        if (ctx == null || TextUtils.isEmpty(code)) return;

        List<Item> list = getList(ctx);

        // 构造新项
        Item item = new Item();
        item.code = code;
        // Blank fields get fixed defaults, so the name and status stored by add are never empty.
        item.name = TextUtils.isEmpty(appName) ? "未知应用" : appName;
        item.status = TextUtils.isEmpty(status) ? "待安装" : status;
        item.icon = TextUtils.isEmpty(iconUrl) ? "" : iconUrl;

        // 去重 + 置顶 + 限长
        ArrayList<Item> merged = new ArrayList<>();
        merged.add(item);
        for (Item it : list) {
            // The cap is checked before the duplicate test: with stored [B, A, C], adding D gives
            // [D, B, A] and C is dropped, while adding A gives [A, B, C].
            if (merged.size() >= MAX_SIZE) break;
            if (!TextUtils.equals(it.code, code)) {
                merged.add(it);
            }
        }

        // 持久化
        JSONArray arr = new JSONArray();
        try {
            for (Item it : merged) {
                JSONObject o = new JSONObject();
                o.put("code", it.code);
                o.put("name", it.name);
                o.put("status", it.status);
                o.put("icon", it.icon);
                arr.put(o);
            }
        } catch (Throwable ignore) {
        }
        // The whole key is overwritten on each add, and apply writes it asynchronously.
        sp(ctx).edit().putString(KEY_LIST, arr.toString()).apply();
    }

    public static List<Item> getList(Context ctx) {
        ArrayList<Item> out = new ArrayList<>();
        String json = sp(ctx).getString(KEY_LIST, "");
        if (TextUtils.isEmpty(json)) return out;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.code = o.optString("code");
                it.name = o.optString("name");
                it.status = o.optString("status");
                it.icon = o.optString("icon");
                // Stored entries with a missing or empty code are skipped rather than returned.
                if (!TextUtils.isEmpty(it.code)) out.add(it);
            }
        } catch (Throwable ignore) {
        }
        return out;
    }

    private static SharedPreferences sp(Context ctx) {
        // Using the application context keeps the preferences independent of the caller's
        // lifetime.
        return ctx.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
