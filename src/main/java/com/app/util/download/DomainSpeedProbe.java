/*
 * Tests download hosts that serve the same path and query. fetchSizeAsync sends a HEAD to one host
 * on a new thread and reports its size. probeAsync removes duplicate hosts, keeps up to four,
 * times a ranged read from each in parallel, and reports the fastest host along with a known file
 * size. Each request builds its own short-lived OkHttpClient with short timeouts and PreferredDns,
 * and releases it afterwards. Failures become zeros instead of exceptions.
 */
package com.app.util.download;

import android.util.Log;

import com.app.oldui.support.PreferredDns;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 单域名下载速度探测：给定直链候选域名 + path + query，试探大小或测速。
 *
 * 两个独立入口：
 * <ul>
 *   <li>{@link #fetchSizeAsync} — HEAD 拿文件总大小（优先从 Content-Range
 *       响应头解析，回退 Content-Length），单次快速请求。</li>
 *   <li>{@link #probeAsync} — 对多个候选域名各读一段真实响应体测速，选最快的那个，
 *       文件大小作为副产物一并返回。</li>
 * </ul>
 */
public final class DomainSpeedProbe {

    private static final String TAG = "DomainSpeedProbe";

    /** 探测时使用的短连接超时。 */
    private static final int CONNECT_TIMEOUT_MS = 2500;
    /** 测速 read 超时。 */
    private static final int READ_TIMEOUT_MS = 2500;

    /** 测速期持续至多 PROBE_MAX_BYTES 字节或 PROBE_DEADLINE_NS 纳秒，先到先停。 */
    private static final long PROBE_MAX_BYTES = 256L * 1024L;
    /**
     * The 1.8 s read window is shorter than the 3 s that probeAsync waits on each future.
     */
    private static final long PROBE_DEADLINE_NS = 1_800_000_000L;

    /** 多候选路径最多并行 4 路。 */
    private static final int MAX_CANDIDATES = 4;

    /**
     * The async paths call this on a background thread, but probeAsync calls it directly on the
     * caller's thread when there are fewer than two candidates.
     */
    public interface Callback {
        /** @param fastestDomain 测速最快的域名（单候选路径返回该候选；空或全失败时返回 null）
         *  @param totalBytes  该赢家 URL 的文件总字节数，未知返回 0 */
        void onResult(String fastestDomain, long totalBytes);
    }

    private DomainSpeedProbe() {}

    /**
     * 用 HEAD 请求拿文件总大小。后台线程跑，callback 在同一线程回调。
     * 不做测速。
     *
     * @param host         直链域名
     * @param pathAndQuery 拼在域名后的 path + query
     */
    public static void fetchSizeAsync(final String host, final String pathAndQuery, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // sizeOf yields 0 on any failure, and the callback still fires with the host.
                long total = sizeOf(host, pathAndQuery);
                Log.i(TAG, "单域名大小探测: " + host + " size=" + total);
                if (callback != null) callback.onResult(host, total);
            }
        }, "domain-size-probe").start();
    }

    /**
     * 对 {@code candidateDomains} 并行测速，返回速度最快的域名。
     * 不足 2 个候选时跳过测速，直接返回首个候选（无候选时为 null）。后台线程跑。
     *
     * @param candidateDomains 候选域名列表
     * @param pathAndQuery     拼在各域名后的 path + query
     * @param callback         在后台线程回调
     */
    public static void probeAsync(List<String> candidateDomains, final String pathAndQuery, final Callback callback) {
        List<String> urls = new ArrayList<String>();
        if (candidateDomains != null) {
            for (String domain : candidateDomains) {
                // Null and empty entries are skipped and duplicates dropped, keeping the first
                // occurrence in order; collection stops at four unique hosts.
                if (domain == null || domain.isEmpty()) continue;
                if (!urls.contains(domain)) urls.add(domain);
                if (urls.size() >= MAX_CANDIDATES) break;
            }
        }
        if (urls.size() < 2) {
            // 仅有 0 或 1 个候选，无需测速。
            if (callback != null) callback.onResult(urls.isEmpty() ? null : urls.get(0), 0L);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExecutorService pool = Executors.newFixedThreadPool(Math.min(MAX_CANDIDATES, urls.size()));
                ArrayList<Future<long[]>> futures = new ArrayList<Future<long[]>>();
                // long[]{speed Bps, totalBytes}。
                HashMap<Future<long[]>, String> domainByFuture = new HashMap<Future<long[]>, String>();
                for (final String domain : urls) {
                    Future<long[]> f = pool.submit(new Callable<long[]>() {
                        @Override
                        public long[] call() { return speedOf(domain, pathAndQuery); }
                    });
                    futures.add(f);
                    domainByFuture.put(f, domain);
                }
                String bestDomain = null;
                long bestSpeed = 0;
                long bestTotal = 0;
                // Results are read in submission order. Each get waits up to 3 s from the moment
                // it is called, and a timeout or failure only skips that host.
                for (Future<long[]> f : futures) {
                    try {
                        long[] result = f.get(3, TimeUnit.SECONDS);
                        // The strict comparison keeps the earlier host on a tie, and a speed of 0
                        // never wins, so when every probe fails bestDomain stays null.
                        if (result[0] > bestSpeed) {
                            bestSpeed = result[0];
                            bestDomain = domainByFuture.get(f);
                        }
                        // The size comes from the first result in submission order that has a
                        // positive size, which may be a different host from the winner.
                        if (bestTotal <= 0 && result[1] > 0) bestTotal = result[1];
                    } catch (Throwable t) {
                        // 跳过——这路挂了别卡住主流程。
                    }
                }
                // Interrupts probes still running after their wait ran out.
                pool.shutdownNow();
                Log.i(TAG, "域名测速完成，最快=" + bestDomain + " 速度=" + (bestSpeed / 1024) + "KB/s 文件大小=" + bestTotal);
                if (callback != null) callback.onResult(bestDomain, bestTotal);
            }
        }, "domain-speed-probe").start();
    }

    /** 从响应解析文件总大小。优先 Content-Range 头，回退 Content-Length。 */
    private static long parseTotalSize(okhttp3.Response response) {
        try {
            // Example: "bytes 0-262143/1048576" gives 1048576. A non-numeric total throws, which
            // is caught here, so the method returns 0 without trying Content-Length.
            String cr = response.header("Content-Range");
            if (cr != null) {
                int slash = cr.lastIndexOf('/');
                if (slash > 0) return Long.parseLong(cr.substring(slash + 1).trim());
            }
            String cl = response.header("Content-Length");
            // Used only when there is no Content-Range header or it has no usable slash.
            if (cl != null) return Long.parseLong(cl.trim());
        } catch (Throwable ignored) {}
        return 0;
    }

    /** 对单个候选域名做大小 + 测速，返回 long[]{speed Bps, totalBytes}；测速失败时两项都返回 0。 */
    private static long[] speedOf(String host, String pathAndQuery) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .dns(PreferredDns.get())
                .retryOnConnectionFailure(false)
                .build();
        Request req = new Request.Builder()
                .url("https://" + host + pathAndQuery)
                .header("Range", "bytes=0-" + (PROBE_MAX_BYTES - 1))
                .build();
        okhttp3.Response resp = null;
        try {
            resp = client.newCall(req).execute();
            // Both 200 and 206 count as success; any other status or a missing body yields speed 0
            // and size 0.
            if (!resp.isSuccessful() || resp.body() == null) return new long[]{0, 0};
            long total = parseTotalSize(resp);
            InputStream in = resp.body().byteStream();
            byte[] buf = new byte[16 * 1024];
            long got = 0;
            long start = System.nanoTime();
            long deadline = start + PROBE_DEADLINE_NS;
            // Reading stops at 256 KiB, at the deadline or at end of stream. The last 16 KiB read
            // can take got slightly past the cap.
            while (got < PROBE_MAX_BYTES && System.nanoTime() < deadline) {
                int n = in.read(buf);
                if (n <= 0) break;
                got += n;
            }
            long elapsed = System.nanoTime() - start;
            if (got <= 0 || elapsed <= 0) return new long[]{0, 0};
            // Timing starts after the response headers arrive, so connection setup is excluded.
            // Example: 262144 bytes in 0.5 s gives 524288 B/s.
            return new long[]{got * 1_000_000_000L / elapsed, total};
        } catch (Throwable t) {
            return new long[]{0, 0};
        } finally {
            if (resp != null) {
                try { resp.close(); } catch (Throwable ignored) {}
            }
            try {
                // Each call builds its own client, so its dispatcher threads and pooled
                // connections are released here.
                client.dispatcher().executorService().shutdown();
                client.connectionPool().evictAll();
            } catch (Throwable ignored) {}
        }
    }

    /** 发 HEAD 请求获取文件总大小，不下载内容。 */
    private static long sizeOf(String host, String pathAndQuery) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .dns(PreferredDns.get())
                .retryOnConnectionFailure(false)
                .build();
        Request req = new Request.Builder()
                .url("https://" + host + pathAndQuery)
                .head()
                .build();
        okhttp3.Response resp = null;
        try {
            resp = client.newCall(req).execute();
            // A non-2xx HEAD response yields size 0.
            if (!resp.isSuccessful()) return 0;
            return parseTotalSize(resp);
        } catch (Throwable t) {
            return 0;
        } finally {
            if (resp != null) {
                try { resp.close(); } catch (Throwable ignored) {}
            }
            try {
                client.dispatcher().executorService().shutdown();
                client.connectionPool().evictAll();
            } catch (Throwable ignored) {}
        }
    }
}
