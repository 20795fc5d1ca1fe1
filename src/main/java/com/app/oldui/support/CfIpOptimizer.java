/*
 * Keeps one process-wide list of preferred edge IP addresses for a fixed set of host names, plus a
 * session switch that tells network code when to skip those IPs and use system DNS. On first use
 * the singleton takes a result from SharedPreferences, or the built-in IPs if none is stored, and
 * starts a background probe. The probe sends a HEAD request through each candidate IP and keeps
 * only those whose cf-ray header ends in TARGET_COLO. Connection outcomes reported back (failures,
 * successes, demotions, a measured fastest IP, forced bypass) reorder the IP list or toggle the
 * bypass flags. State is shared through volatile fields, and current is always replaced or
 * reordered, never locked.
 */
package com.app.oldui.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.app.base.MyApplication;
import com.app.bean.Config;
import com.app.util.HawkConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CfIpOptimizer {

    private static final String TAG = "CfIpOptimizer";
    private static final String PREF_NAME = "cf_ip_pref";
    /**
     * Key of the JSON string written by saveToCache; entries stored under any other key are never
     * read by loadFromCache.
     */
    private static final String KEY_RESULT = "result_json_strict_v1";
    /**
     * Root of the URL each probe requests and the API base doOptimize uses, when the config has no
     * www value.
     */
    private static final String DEFAULT_BASE_URL = "https://www.site-a.example";

    /** 来源域名：用系统 DNS 解析出节点 IP */
    private static final String IP_SOURCE_DOMAIN = "nodes.site-c.example";
    /**
     * SNI stored in the built-in, probed and fastest-IP results, and in server results that omit
     * one.
     */
    private static final String DEFAULT_SNI = "www.site-a.example";
    /**
     * Every result this class builds contains these names, so shouldPrefer answers true for them;
     * the probe also resolves them to gather candidates.
     */
    private static final List<String> DEFAULT_HOSTS = Arrays.asList(
            "site-a.example", "www.site-a.example", "site-b.example", "www.site-b.example"
    );

    private static final long SILENT_REFRESH_MS = 6 * 60 * 60 * 1000L;   // 6 小时
    private static final long CACHE_TTL_MS = 24 * 60 * 60 * 1000L;        // 24 小时

    /**
     * Used as both the connect timeout and the read timeout in httpGet.
     */
    private static final int HTTP_TIMEOUT_MS = 4000;

    // 连续失败强制回退相关
    private static final int MAX_CONSECUTIVE_CONNECT_FAILS = 3;

    /** colo 自测：落 HKG 才算命中 */
    public static final String TARGET_COLO = "HKG";
    /**
     * A probe is skipped while less than this has passed since the last probe started;
     * lastColoProbeAt is set at the start, not the end.
     */
    private static final long COLO_PROBE_TTL_MS = 60 * 60 * 1000L;        // colo 自测 1 小时过期
    /**
     * Bounds how long doColoProbe waits for results, with a 500 ms floor per future, not how long
     * the probe threads run.
     */
    private static final long COLO_PROBE_OVERALL_TIMEOUT_MS = 10_000L;    // colo 自测整体硬超时 10s
    private static final int COLO_PROBE_CONNECT_TIMEOUT_MS = 3000;        // 单 IP 连接 3s
    private static final int COLO_PROBE_READ_TIMEOUT_MS = 3000;           // 单 IP 读取 3s

    // 内置兜底 IP（无缓存时直连用）
    private static final List<String> BUILTIN_HKG_IPS = Arrays.asList(
            "203.0.113.10", "203.0.113.11"
    );

    /**
     * Called on whatever thread made the change: the probe thread after a successful probe, or the
     * caller of demoteCurrentIp.
     */
    public interface OnOptimizedListener {
        void onOptimized();
    }

    // 优选结果
    public static class Result {
        /**
         * Matched exactly and case-sensitively by shouldPrefer.
         */
        public Set<String> hosts = new HashSet<>();
        /**
         * Order matters: index 0 is the preferred address, and demoteCurrentIp and applyFastestIp
         * work by reordering this list.
         */
        public List<String> ips = new ArrayList<>();
        public String sni = "";
        public String probePath = "";
        public long timestamp = 0;
        /**
         * saveToCache does not write this flag, so a result read back by loadFromCache always has
         * it false.
         */
        public boolean fallback = false; // 是否为内置兜底数据

        /**
         * Results are only created inside this class.
         */
        private Result() {
        }

        /**
         * Needs at least one IP and one host; loadFromCache discards anything else, and isReady
         * and getStatusText treat an invalid result like no result.
         */
        public boolean isValid() {
            return ips != null && !ips.isEmpty() && hosts != null && !hosts.isEmpty();
        }
    }

    /**
     * Volatile so the unlocked first check in get() sees a fully built instance.
     */
    private volatile static CfIpOptimizer instance;

    private volatile OnOptimizedListener onOptimizedListener;
    /**
     * Set and checked under the instance lock in probeAndRefreshColoAsync, cleared by the probe
     * thread in its finally block, so at most one probe runs at a time.
     */
    private volatile boolean coloProbing = false;   // colo 自测中
    private volatile boolean optimizing = false;     // 优选进行中
    /**
     * Zero means no probe has started, or the last one threw or was forced; the probe gate always
     * lets a zero value through.
     */
    private volatile long lastColoProbeAt = 0L;      // 上次 colo 自测时间

    /**
     * Consecutive failures since the last reported success; reaching MAX_CONSECUTIVE_CONNECT_FAILS
     * turns on bypassPreferredDns.
     */
    private final AtomicInteger connectFailCount = new AtomicInteger(0);
    /**
     * Read through shouldBypass. Set by repeated failures or a forced bypass; cleared by a success
     * (unless forced), by restorePreferredDnsIfExpired or by applyFastestIp.
     */
    private volatile boolean bypassPreferredDns = false;

    // 强制回退：下载多次失败后强制走系统DNS，超过 1 分钟可恢复
    private volatile boolean forcedBypass = false;
    /**
     * Start time of the forced bypass, compared with FORCED_BYPASS_TTL_MS in
     * restorePreferredDnsIfExpired.
     */
    private volatile long forcedBypassAt = 0L;
    private static final long FORCED_BYPASS_TTL_MS = 60 * 1000L; // 1分钟

    // IPv6/IPv4 可用性检测缓存
    private volatile long ipv6CheckedAt = 0;
    /**
     * Last answer of hasGlobalIPv6, reused while less than IPV6_CHECK_TTL_MS has passed since
     * ipv6CheckedAt.
     */
    private volatile boolean hasIPv6Cache = false;
    private volatile long ipv4CheckedAt = 0;
    /**
     * Starts true, but with ipv4CheckedAt at 0 the first hasUsableIPv4 call still performs a real
     * scan.
     */
    private volatile boolean hasIPv4Cache = true;

    /**
     * The same 60 s TTL serves both the IPv6 and the IPv4 check.
     */
    private static final long IPV6_CHECK_TTL_MS = 60 * 1000L; // IPv6存在检测缓存60s

    // 优选进行中时收到的强制重测请求，结束后补跑
    private volatile boolean pendingForce = false;

    /**
     * Field initializers run before the constructor body, so current already holds the stored
     * result, or null, when the constructor tests it. MyApplication.get() must be usable by the
     * first get() call.
     */
    private volatile Result current = loadFromCache();

    /**
     * Double-checked locking: only the first call builds the instance, which also starts a probe
     * thread.
     */
    public static CfIpOptimizer get() {
        if (instance == null) {
            synchronized (CfIpOptimizer.class) {
                if (instance == null) {
                    instance = new CfIpOptimizer();
                }
            }
        }
        return instance;
    }

    /**
     * With no earlier probe lastColoProbeAt is 0, so the probe always starts here. Until it
     * finishes, the stored result or the built-in IPs are in use.
     */
    private CfIpOptimizer() {
        // 无缓存时用内置兜底，并立即后台自测刷新出 HKG IP
        if (this.current == null) {
            this.current = buildBuiltinFallback();
        }
        probeAndRefreshColoAsync();
    }

    private SharedPreferences getPref() {
        return MyApplication.get()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Writes sni, probe, timestamp, hosts and ips; apply() commits asynchronously, and failures
     * are only logged.
     */
    private void saveToCache(Result result) {
        try {
            JSONObject json = new JSONObject();
            json.put("sni", result.sni);
            json.put("probe", result.probePath);
            json.put("timestamp", result.timestamp);

            JSONArray hostArray = new JSONArray(new ArrayList<>(result.hosts));
            json.put("hosts", hostArray);

            JSONArray ipArray = new JSONArray(result.ips);
            json.put("ips", ipArray);

            getPref().edit()
                    .putString(KEY_RESULT, json.toString())
                    .apply();
        } catch (Throwable e) {
            Log.e(TAG, "保存缓存失败: " + e.getMessage());
        }
    }

    /**
     * Returns null when nothing is stored, the JSON fails to parse or the result is invalid. The
     * timestamp is not checked, so an entry of any age is used. Example: {"hosts":["a"],"ips":[]}
     * fails isValid and yields null.
     */
    private Result loadFromCache() {
        try {
            String raw = getPref().getString(KEY_RESULT, null);
            if (raw == null) return null;

            JSONObject json = new JSONObject(raw);
            Result result = new Result();

            result.sni = json.optString("sni", "");
            result.probePath = json.optString("probe", "");
            result.timestamp = json.optLong("timestamp", 0);

            JSONArray hostArray = json.optJSONArray("hosts");
            if (hostArray != null) {
                for (int i = 0; i < hostArray.length(); i++) {
                    result.hosts.add(hostArray.getString(i));
                }
            }

            JSONArray ipArray = json.optJSONArray("ips");
            if (ipArray != null) {
                for (int i = 0; i < ipArray.length(); i++) {
                    result.ips.add(ipArray.getString(i));
                }
            }

            // 不限制缓存时效：有合法数据就用
            if (result.isValid()) {
                return result;
            }
            return null;
        } catch (Throwable e) {
            Log.e(TAG, "读取缓存失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * With current null, shouldPrefer returns false, getSelectedIps returns an empty list and
     * isReady returns false until a later probe or applyFastestIp sets a result. No probe is
     * started here.
     */
    public void clearCache() {
        current = null;
        try {
            getPref().edit().remove(KEY_RESULT).apply();
        } catch (Throwable e) {
            Log.e(TAG, "清除缓存失败: " + e.getMessage());
        }
    }

    /**
     * Ends in the same state as clearCache: no stored entry and current null, so the built-in IPs
     * are not put back.
     */
    public void resetToFallback() {
        try {
            getPref().edit().remove(KEY_RESULT).apply();
        } catch (Throwable e) {
            Log.e(TAG, "重置缓存失败: " + e.getMessage());
        }
        current = null;
    }

    /** 候选测速择优：把最快的IP推到最前面，并清除回退状态 */
    public synchronized void applyFastestIp(String ip) {
        if (ip == null || ip.isEmpty()) return;
        Result cur = current;
        if (cur == null) {
            cur = new Result();
        }
        List<String> ordered = new ArrayList<>();
        ordered.add(ip);
        if (cur.ips != null) {
            for (String other : cur.ips) {
                if (!ip.equals(other)) {
                    ordered.add(other);
                }
            }
        }
        cur.ips = ordered;
        if (cur.hosts == null || cur.hosts.isEmpty()) {
            cur.hosts = new HashSet<>(DEFAULT_HOSTS);
        }
        if (cur.sni == null || cur.sni.isEmpty()) {
            cur.sni = DEFAULT_SNI;
        }
        cur.timestamp = System.currentTimeMillis();
        current = cur;
        forcedBypass = false;
        bypassPreferredDns = false;
        connectFailCount.set(0);
        Log.i(TAG, "候选测速择优：首选IP " + ip + "（候选共 " + ordered.size() + " 个）");
    }

    /**
     * False when there is no result or host is null; otherwise an exact set lookup.
     */
    public boolean shouldPrefer(String host) {
        Result cur = current;
        if (cur == null || host == null) return false;
        return cur.hosts.contains(host);
    }

    /**
     * Returns a copy, so later reordering by demoteCurrentIp or applyFastestIp does not change a
     * list a caller is iterating.
     */
    public List<String> getSelectedIps() {
        Result cur = current;
        if (cur == null) return Collections.emptyList();
        return new ArrayList<>(cur.ips);
    }

    /** 当前首选IP移到队尾（至少两个IP时） */
    public synchronized void demoteCurrentIp() {
        Result cur = current;
        if (cur == null || !cur.isValid() || cur.ips.size() < 2) return;
        // Reordered in a copy that then replaces the list, as applyFastestIp does, so readers
        // without the lock never see it half changed.
        List<String> ips = new ArrayList<>(cur.ips);
        String first = ips.remove(0);
        ips.add(first);
        cur.ips = ips;
        Log.i(TAG, "IP降级: " + first + " 移到队尾, 新首选: " + ips.get(0));
        if (!cur.fallback) {
            saveToCache(cur);
        }
        notifyOptimized();
    }

    /** 下载多次失败：强制本次会话走系统DNS */
    public void forceBypassPreferredDns() {
        forcedBypass = true;
        forcedBypassAt = System.currentTimeMillis();
        bypassPreferredDns = true;
        Log.w(TAG, "下载多次失败，强制本次会话回退系统DNS（App重启后恢复优选）");
    }

    /** 强制回退超过 1 分钟后恢复优选 */
    public void restorePreferredDnsIfExpired() {
        if (!forcedBypass) return;
        if (System.currentTimeMillis() - forcedBypassAt < FORCED_BYPASS_TTL_MS) return;
        forcedBypass = false;
        bypassPreferredDns = false;
        connectFailCount.set(0);
        Log.i(TAG, "强制回退已超时，恢复优选IP");
    }

    /**
     * Zeroing the timestamp gets past the one-hour gate, but a probe that is already running still
     * causes this request to be dropped.
     */
    public void forceOptimize() {
        // 立即重测 colo（重置 TTL）
        lastColoProbeAt = 0L;
        probeAndRefreshColoAsync();
    }

    /**
     * Reflects only the probe thread; doOptimize's optimizing flag is not consulted.
     */
    public boolean isOptimizing() {
        return coloProbing;
    }

    public boolean isReady() {
        Result cur = current;
        return cur != null && cur.isValid();
    }

    /** 距上次 colo 自测超过 1 小时才重测 */
    public void maybeRefreshColo() {
        long now = System.currentTimeMillis();
        if (now - lastColoProbeAt >= COLO_PROBE_TTL_MS) {
            probeAndRefreshColoAsync();
        }
    }

    /** 等同 maybeRefreshColo（不强制重测） */
    public void optimize() {
        probeAndRefreshColoAsync();
    }

    /**
     * Checks in this order: probe running, then no valid result, then built-in fallback; only a
     * probed, server or stored result reports as optimized, followed by its IPs in order.
     */
    public String getStatusText() {
        if (isOptimizing()) {
            return "正在优化线路…";
        }

        Result cur = current;
        if (cur == null || !cur.isValid()) {
            return "未优化（使用系统默认线路）";
        }

        // 如果当前是内置兜底，按“未优化”提示用户
        if (cur.fallback) {
            return "未优化（使用系统默认线路）";
        }

        return "已优化完毕：" + TextUtils.join(", ", cur.ips);
    }

    public boolean shouldBypass() {
        return bypassPreferredDns;
    }

    /**
     * Example: two failures leave the count at 2 with no change; the third makes it 3 and turns on
     * the bypass. The count keeps rising until a success resets it.
     */
    public void reportConnectFailure() {
        int n = connectFailCount.incrementAndGet();
        if (n >= MAX_CONSECUTIVE_CONNECT_FAILS && !bypassPreferredDns) {
            bypassPreferredDns = true;
            Log.w(TAG, "优选IP连续失败" + n + "次，本次会话回退系统DNS（App重启后恢复）");
        }
    }

    /**
     * Resets the counter and clears the bypass unless it was forced; the recovery message is
     * logged only when the count had reached the threshold.
     */
    public void reportConnectSuccess() {
        int n = connectFailCount.getAndSet(0);
        if (n >= MAX_CONSECUTIVE_CONNECT_FAILS) {
            Log.i(TAG, "连接恢复，重新启用优选IP");
        }
        if (!forcedBypass) {
            bypassPreferredDns = false;
        }
    }

    /**
     * Holds a single listener; a new one replaces the old, and null removes it.
     */
    public void setOnOptimizedListener(OnOptimizedListener listener) {
        this.onOptimizedListener = listener;
    }

    /**
     * Reads the volatile field once, so a listener swapped at the same moment is not called
     * half-way; its exceptions are swallowed so they never abort the probe or the demotion.
     */
    private void notifyOptimized() {
        OnOptimizedListener l = onOptimizedListener;
        if (l != null) {
            try {
                l.onOptimized();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Joins lines with no separator. A 2xx or 3xx code reads the body and any other code reads the
     * error stream, so a 404 or 500 body is returned rather than null. It returns null only on an
     * exception or when no stream is available.
     */
    private String httpGet(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT_MS);
            conn.setReadTimeout(HTTP_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");

            int code = conn.getResponseCode();
            InputStream is = (code >= 200 && code < 400)
                    ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Throwable e) {
            Log.e(TAG, "httpGet失败: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** The configured server address (the setting HawkConfig.CONFIG.www) when given, else DEFAULT_BASE_URL. */
    private static String baseUrl() {
        Config config = HawkConfig.CONFIG;
        String www = config != null ? config.www : null;
        return (www == null || www.isEmpty()) ? DEFAULT_BASE_URL : www;
    }

    /** The configured source domain (the setting HawkConfig.CONFIG.cfIpSource) when given, else IP_SOURCE_DOMAIN. */
    private static String ipSourceDomain() {
        Config config = HawkConfig.CONFIG;
        return config != null && config.cfIpSource != null && !config.cfIpSource.isEmpty() ? config.cfIpSource : IP_SOURCE_DOMAIN;
    }

    /** The configured fallback IPs (the setting HawkConfig.CONFIG.cfIps) when given, else BUILTIN_HKG_IPS. */
    private static List<String> builtinIps() {
        Config config = HawkConfig.CONFIG;
        return config != null && config.cfIps != null && !config.cfIps.isEmpty() ? config.cfIps : BUILTIN_HKG_IPS;
    }

    /**
     * 内置兜底结果（无缓存时直连用）。
     */
    private Result buildBuiltinFallback() {
        Result fallback = new Result();
        fallback.hosts = new HashSet<>(DEFAULT_HOSTS);
        fallback.ips = new ArrayList<>(builtinIps());
        fallback.sni = DEFAULT_SNI;
        fallback.timestamp = System.currentTimeMillis();
        fallback.fallback = true;
        return fallback;
    }

    /**
     * colo 候选 = 内置兜底 IP + 默认域名解析出的 IPv4，去重，凑够 8 个即停止解析。命中 HKG 才采用。
     */
    private List<String> buildColoCandidates() {
        LinkedHashSet<String> c = new LinkedHashSet<>();
        c.addAll(builtinIps());
        for (String h : DEFAULT_HOSTS) {
            try {
                InetAddress[] as = InetAddress.getAllByName(h);
                if (as != null) {
                    for (InetAddress a : as) {
                        if (a instanceof Inet4Address) {
                            c.add(a.getHostAddress());
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            if (c.size() >= 8) break;
        }
        return new ArrayList<>(c);
    }

    /**
     * 经指定 IP 对 url 发 HEAD，从 cf-ray 末尾的机场代码判定 colo。
     * 返回大写 colo，失败/无则空串。
     */
    private String coloOfIp(String url, String host, String ip) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(COLO_PROBE_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(COLO_PROBE_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .dns(new Dns() {
                    @Override
                    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                        return Collections.singletonList(InetAddress.getByName(ip));
                    }
                })
                .retryOnConnectionFailure(false)
                .build();
        Request req = new Request.Builder().url(url).head().build();
        Response r = null;
        try {
            r = client.newCall(req).execute();
            int code = r.code();
            if (code < 200 || code >= 400) return "";
            String ray = r.header("cf-ray");
            if (ray == null) return "";
            int i = ray.lastIndexOf('-');
            if (i < 0) return "";
            // Example: a header "8f2e-hkg" gives "HKG"; non-2xx/3xx responses, a missing header or
            // a header with no dash give "".
            return ray.substring(i + 1).trim().toUpperCase();
        } catch (Throwable e) {
            return "";
        } finally {
            if (r != null) try { r.close(); } catch (Throwable ig) { }
            // 释放 IP 绑定客户端的 dispatcher 线程池/连接池
            try {
                client.dispatcher().executorService().shutdown();
                client.connectionPool().evictAll();
            } catch (Throwable ig) { }
        }
    }

    /**
     * colo 自测主流程：并发给候选 IP 测 colo，命中 HKG 才采用并写入缓存。
     * 整体硬超时 10 秒。
     * 全部未命中 → 清空 current + 清缓存，回落系统默认 DNS。
     */
    private void doColoProbe() {
        List<String> candidates = buildColoCandidates();
        if (candidates.isEmpty()) return;

        int poolSize = Math.min(6, candidates.size());
        ExecutorService pool = Executors.newFixedThreadPool(poolSize);
        List<Future<String>> futures = new ArrayList<>();
        for (final String ip : candidates) {
            futures.add(pool.submit(new Callable<String>() {
                @Override
                public String call() {
                    return coloOfIp(baseUrl() + "/", DEFAULT_SNI, ip);
                }
            }));
        }

        List<String> hit = new ArrayList<>();
        long deadline = System.currentTimeMillis() + COLO_PROBE_OVERALL_TIMEOUT_MS;
        for (int i = 0; i < futures.size(); i++) {
            String ip = candidates.get(i);
            try {
                long remain = deadline - System.currentTimeMillis();
                // After the deadline each remaining future still gets 500 ms, so the total wait
                // can pass 10 s; a candidate that times out counts as a miss.
                if (remain < 500) remain = 500;
                String colo = futures.get(i).get(remain, TimeUnit.MILLISECONDS);
                if (TARGET_COLO.equalsIgnoreCase(colo)) {
                    hit.add(ip);
                }
            } catch (Throwable e) {
                // 超时/异常视为未命中
            }
        }
        // Interrupts probes still running so their threads do not outlive this method's wait.
        pool.shutdownNow();

        if (hit.isEmpty()) {
            // 全未命中 HKG → 清空 current + 清缓存，回落系统 DNS
            Log.w(TAG, "colo自测：候选均未命中 HKG，回退系统DNS");
            // This also discards the built-in fallback, so shouldPrefer returns false until a
            // later probe succeeds.
            current = null;
            try { getPref().edit().remove(KEY_RESULT).apply(); } catch (Throwable ignored) {}
            return;
        }

        Result r = new Result();
        r.hosts = new HashSet<>(DEFAULT_HOSTS);
        r.ips = hit;
        r.sni = DEFAULT_SNI;
        r.timestamp = System.currentTimeMillis();
        r.fallback = false;   // 自测命中的 IP，走正常缓存

        current = r;
        saveToCache(r);
        Log.i(TAG, "colo自测完成，落 " + TARGET_COLO + " 的IP: " + hit);
        notifyOptimized();
    }

    /** 异步 colo 自测（防并发，后台线程跑，自带整体 10s 硬超时，避免阻塞 UI） */
    private synchronized void probeAndRefreshColoAsync() {
        if (coloProbing) return;
        long now = System.currentTimeMillis();
        if (now - lastColoProbeAt < COLO_PROBE_TTL_MS && lastColoProbeAt > 0) return;
        coloProbing = true;
        lastColoProbeAt = now;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doColoProbe();
                } catch (Throwable e) {
                    Log.w(TAG, "colo自测异常: " + e.getMessage());
                    // 异常不视为有效优化结果：清零时间戳，下次会再试
                    lastColoProbeAt = 0L;
                } finally {
                    coloProbing = false;
                }
            }
        }, "cf-colo-probe").start();
    }

    /** 拉取服务器IP配置并用来源域名解析结果作为优选IP；来源域名无结果时不启用优选 */
    private void doOptimize() {
        if (optimizing) return;
        optimizing = true;
        try {
            String baseUrl = baseUrl();

            Result result = new Result();
            result.sni = DEFAULT_SNI;
            result.hosts.addAll(DEFAULT_HOSTS);

            List<String> sourceIps = resolveSourceIps();
            List<String> serverIps = new ArrayList<>();

            String body = httpGet(baseUrl + "/api.php?act=get_cf_ips");
            if (body != null) {
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.optInt("code", -1) == 200) {
                        JSONObject msg = json.getJSONObject("msg");
                        result.sni = msg.optString("sni", DEFAULT_SNI);
                        msg.optInt("port", 443);
                        result.probePath = msg.optString("probe", "");

                        JSONArray hostArray = msg.optJSONArray("hosts");
                        if (hostArray != null) {
                            for (int i = 0; i < hostArray.length(); i++) {
                                result.hosts.add(hostArray.getString(i));
                            }
                        }

                        JSONArray ipArray = msg.optJSONArray("ips");
                        if (ipArray != null) {
                            for (int i = 0; i < ipArray.length(); i++) {
                                String ip = ipArray.getString(i);
                                if (!serverIps.contains(ip)) {
                                    serverIps.add(ip);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "解析服务器IP列表失败，使用内置列表: " + e.getMessage());
                }
            } else {
                Log.w(TAG, "获取服务器IP列表失败，仅依赖来源域名解析结果");
            }

            // Returning here leaves current and the stored entry as they were; the finally block
            // still runs.
            if (sourceIps.isEmpty()) {
                Log.w(TAG, "来源域名 " + IP_SOURCE_DOMAIN + " 无解析结果，不启用优选IP，改用系统DNS（失败后切FRP）");
                return;
            }

            result.ips.addAll(sourceIps);
            Log.d(TAG, "使用来源域名 " + IP_SOURCE_DOMAIN + " 节点IP（按解析顺序）: " + result.ips);
            result.timestamp = System.currentTimeMillis();

            current = result;
            saveToCache(result);
            notifyOptimized();
        } catch (Throwable e) {
            Log.e(TAG, "优选异常: " + e.getMessage(), e);
        } finally {
            optimizing = false;
            if (pendingForce) {
                pendingForce = false;
                forceOptimize();
            }
        }
    }

    /** 用系统DNS解析来源域名，返回节点IPv4列表（有序）。失败返回空（不启用优选） */
    private List<String> resolveSourceIps() {
        List<String> result = new ArrayList<>();
        try {
            InetAddress[] addrs = InetAddress.getAllByName(ipSourceDomain());
            if (addrs != null) {
                for (InetAddress a : addrs) {
                    if (a instanceof Inet4Address) {
                        String ip = a.getHostAddress();
                        if (!result.contains(ip)) {
                            result.add(ip);
                        }
                    }
                }
            }
            Log.d(TAG, "来源域名 " + IP_SOURCE_DOMAIN + " 返回节点IP: " + result);
        } catch (Throwable e) {
            Log.w(TAG, "解析来源域名 " + IP_SOURCE_DOMAIN + " 失败，将改用系统DNS: " + e.getMessage());
        }
        return result;
    }

    // 当前网络是否有全局IPv6地址
    public boolean hasGlobalIPv6() {
        long now = System.currentTimeMillis();
        if (now - ipv6CheckedAt < IPV6_CHECK_TTL_MS) {
            return hasIPv6Cache;
        }

        boolean result = false;
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces != null) {
                while (ifaces.hasMoreElements()) {
                    NetworkInterface iface = ifaces.nextElement();
                    if (!iface.isUp() || iface.isLoopback()) continue;
                    Enumeration<InetAddress> addrs = iface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();
                        if (!(addr instanceof Inet6Address)) continue;
                        if (addr.isLoopbackAddress() || addr.isLinkLocalAddress() || addr.isAnyLocalAddress()) continue;
                        result = true;
                        break;
                    }
                    if (result) break;
                }
            }
        } catch (Throwable ignored) {
            result = false;
        }

        hasIPv6Cache = result;
        ipv6CheckedAt = now;
        return result;
    }

    // 当前网络是否有可用的 IPv4 地址（非 loopback/非 link-local/非 any）
    public boolean hasUsableIPv4() {
        long now = System.currentTimeMillis();
        if (now - ipv4CheckedAt < IPV6_CHECK_TTL_MS) {
            return hasIPv4Cache;
        }

        boolean result = false;
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces != null) {
                while (ifaces.hasMoreElements()) {
                    NetworkInterface iface = ifaces.nextElement();
                    if (!iface.isUp() || iface.isLoopback()) continue;
                    Enumeration<InetAddress> addrs = iface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();
                        if (!(addr instanceof Inet4Address)) continue;
                        if (addr.isLoopbackAddress() || addr.isLinkLocalAddress() || addr.isAnyLocalAddress()) continue;
                        result = true;
                        break;
                    }
                    if (result) break;
                }
            }
        } catch (Throwable ignored) {
            // 枚举异常时按可用处理
            result = true;
        }

        hasIPv4Cache = result;
        ipv4CheckedAt = now;
        return result;
    }

    // 纯 IPv6 网络：有全局 IPv6，且无可用 IPv4
    public boolean isIpv6Only() {
        return hasGlobalIPv6() && !hasUsableIPv4();
    }
}
