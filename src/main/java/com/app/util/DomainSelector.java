/*
 * Picks the fastest reachable base URL from CANDIDATES by sending a HEAD request to each of them
 * at once. selectAsync resets the shared counters under LOCK, then each Probe reports its elapsed
 * time to finishProbe. The last report stores the lowest-cost domain in sSelected and runs the
 * stored callback outside the lock. getCurrent falls back to the first candidate while sSelected
 * is null.
 */
package com.app.util;

import android.util.Log;

import com.app.bean.Config;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 域名择优：并发 HEAD 探测多个候选基域名，选取响应最快的作为后续访问域名。
 * 探测异步进行；全部失败时回退第一个候选域名。
 */
public class DomainSelector {

    /** 候选基域名，第一个为默认回退。 */
    private static final String[] CANDIDATES = new String[]{
            "https://www.alpha-host.example",
            "https://api.alpha-host.example",
            "https://www.beta-host.example"
    };

    /**
     * Used as the connect, read and write timeout, which bounds each phase of a stalled probe so
     * it ends as a failure instead of holding up the final callback.
     */
    private static final long PROBE_TIMEOUT_MS = 3500;
    private static final String TAG = "DomainSelector";

    /**
     * volatile so getSelected and getCurrent on other threads see the value written in
     * finishProbe. The fields below are only read and written under LOCK.
     */
    private static volatile String sSelected;
    private static final Object LOCK = new Object();

    private static int sPending;
    private static long sBestCost;
    private static String sBestDomain;
    private static Runnable sCallback;

    private DomainSelector() {
    }

    /** The configured domains (the setting HawkConfig.CONFIG.domains) when given, else CANDIDATES. */
    private static String[] candidates() {
        Config config = HawkConfig.CONFIG;
        return config != null && config.domains != null && !config.domains.isEmpty()
                ? config.domains.toArray(new String[0]) : CANDIDATES;
    }

    /** 已选定的域名；尚未探测出可用域名时为 null。 */
    public static String getSelected() {
        return sSelected;
    }

    /** 当前最佳基域名；未探测完成时返回第一个候选。 */
    public static String getCurrent() {
        String s = sSelected;
        return s != null ? s : candidates()[0];
    }

    public static String[] getCandidates() {
        return candidates().clone();
    }

    /**
     * 异步并发 HEAD 探测所有候选域名，选取最快响应成功的。
     * 所有请求完成（成功/失败/超时）后回调；无可用域名时 {@link #getSelected()} 仍为 null，
     * 调用方应回退 {@link #getCurrent()}。
     */
    public static void selectAsync(Runnable callback) {
        synchronized (LOCK) {
            sPending = candidates().length;
            sBestCost = Long.MAX_VALUE;
            sBestDomain = null;
            sCallback = callback;
        }
        OkHttpClient probeClient;
        try {
            probeClient = new OkHttpClient.Builder()
                    .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .writeTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        } catch (Throwable t) {
            Log.w(TAG, "probe client unavailable: " + t);
            finishProbe(null, Long.MAX_VALUE);
            return;
        }
        for (String domain : candidates()) {
            Request request = new Request.Builder().url(domain + "/").head().build();
            probeClient.newCall(request).enqueue(new Probe(domain));
        }
    }

    private static void finishProbe(String domain, long cost) {
        Runnable cb = null;
        synchronized (LOCK) {
            // Failures pass Long.MAX_VALUE, which never beats the starting Long.MAX_VALUE, so only
            // real responses can win. For example, costs of 120, failure and 80 leave the 80 ms
            // domain.
            if (cost < sBestCost) {
                sBestCost = cost;
                sBestDomain = cost == Long.MAX_VALUE ? null : domain;
            }
            // Each probe reaches finishProbe through exactly one of onFailure or onResponse, so
            // the count reaching zero means all probes have finished.
            if (--sPending <= 0) {
                // If every probe failed, sSelected keeps whatever an earlier round chose, or stays
                // null.
                if (sBestDomain != null) sSelected = sBestDomain;
                Log.d(TAG, "domain selected: " + sSelected + " cost=" + sBestCost + "ms");
                cb = sCallback;
                sCallback = null;
            }
        }
        // Runs outside LOCK so the callback can call back into this class without the lock being
        // held.
        if (cb != null) cb.run();
    }

    public static final class Probe implements Callback {
        private final String domain;
        private final long start;

        public Probe(String domain) {
            this.domain = domain;
            // The start time is taken when the probe is created, just before enqueue, so time
            // spent waiting in the client's queue counts toward the cost.
            this.start = System.currentTimeMillis();
        }

        @Override
        public void onFailure(Call call, IOException e) {
            finishProbe(domain, Long.MAX_VALUE);
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Any response counts as reachable, whatever its HTTP status. The response is closed
            // before its cost is reported.
            long cost = System.currentTimeMillis() - start;
            try {
                response.close();
            } catch (Throwable ignore) {
            }
            finishProbe(domain, cost);
        }
    }
}
