/*
 * Keeps app lists in memory by category, holding at most five categories and dropping the least
 * recently used one when a sixth is stored. Each list is stored as a copy, and getApp looks up an
 * app by scanning a cached list linearly.
 */
package com.app.util.cache;

import com.app.bean.App;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppListCache {
    private static final int MAX_CACHE_SIZE = 5;
    /**
     * The access-order flag set to true means both get and put move a category to the newest
     * position, so eviction removes the category read or written longest ago.
     */
    private static final LinkedHashMap<String, List<App>> cache = new LinkedHashMap<String, List<App>>(MAX_CACHE_SIZE, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, List<App>> eldest) {
            return size() > MAX_CACHE_SIZE;
        }
    };

    public static void cacheAppList(String category, List<App> apps) {
        if (category == null || apps == null) {
            return;
        }
        // The copy isolates the cache from later changes to the caller's list, but getAppList
        // returns this stored copy itself rather than a new one.
        cache.put(category, new ArrayList<>(apps));
    }

    public static void clear(String category) {
        if (category == null) {
            return;
        }
        cache.remove(category);
    }

    /**
     * Returns null for an unknown or evicted category or when no id matches; the first app with a
     * matching id wins.
     */
    public static App getApp(String category, int appId) {
        List<App> list = getAppList(category);
        if (list == null) {
            return null;
        }
        for (App app : list) {
            if (app.id == appId) {
                return app;
            }
        }
        return null;
    }

    public static List<App> getAppList(String category) {
        if (category == null) {
            return null;
        }
        return cache.get(category);
    }
}
