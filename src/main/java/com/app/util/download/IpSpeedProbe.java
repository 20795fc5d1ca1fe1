/*
 * Picks the fastest server IP for one URL. probeAsync removes duplicate IPs, keeps up to six, and
 * from a new thread runs speedOf for each in a pool. speedOf builds a short-lived OkHttpClient
 * whose Dns answers every lookup with that IP, reads up to 256 KiB with a Range request and
 * returns bytes per second. The IP with the highest speed goes to the callback, or null when there
 * are fewer than two candidates or every speed is 0.
 */
package com.app.util.download;

import android.util.Log;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * IP-pin 候选的速度探测器：对同一个 URL 但不同 IP 并行 Range 读，按字节/秒比较，
 * 返回速度最快的 IP。纯 OkHttp + 自定义 Dns。
 *
 * 后台启动一个线程 + 内部线程池并行读，调用线程立即返回。
 */
public final class IpSpeedProbe {

    private static final String TAG = "IpSpeedProbe";

    /** 每个候选读满这么多字节或到达 deadline 就停，先到先停。 */
    private static final long PROBE_MAX_BYTES = 256L * 1024L;
    /** 探测用的短超时。 */
    private static final int CONNECT_TIMEOUT_MS = 2_500;
    private static final int READ_TIMEOUT_MS = 2_500;
    /**
     * The 2.5 s read window is shorter than the 4 s that probeAsync waits on each future.
     */
    private static final long PROBE_DEADLINE_NS = 2_500_000_000L;
    /** 候选超过这个数就只取前几个。 */
    private static final int MAX_CANDIDATES = 6;

    public interface Callback {
        /** @param fastestIp 速度最快的 IP；候选不足 2 个或所有探测都失败时回 null。 */
        void onResult(String fastestIp);
    }

    private IpSpeedProbe() {}

    /**
     * 对 {@code candidateIps} 并行测速，返回速度最快的 IP。
     * 候选不足 2 个或 0 速度（全失败）时回 null。
     */
    public static void probeAsync(final String originUrl, List<String> candidateIps, final Callback callback) {
        List<String> targets = new ArrayList<>();
        if (candidateIps != null) {
            for (String ip : candidateIps) {
                if (ip == null || ip.isEmpty()) continue;
                if (!targets.contains(ip)) targets.add(ip);
                if (targets.size() >= MAX_CANDIDATES) break;
            }
        }
        // With fewer than two candidates, the callback gets null synchronously on the caller's
        // thread, even when one valid IP was given.
        if (targets.size() < 2) {
            // 不足 2 个候选时不测速。
            if (callback != null) callback.onResult(null);
            return;
        }
        new Thread(() -> {
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(MAX_CANDIDATES, targets.size()));
            ArrayList<Future<Object[]>> futures = new ArrayList<>();
            for (final String ip : targets) {
                Future<Object[]> f = pool.submit(new Callable<Object[]>() {
                    @Override public Object[] call() {
                        // Returns the IP together with its speed, so the collecting loop needs no
                        // separate lookup.
                        return new Object[]{ip, speedOf(originUrl, ip)};
                    }
                });
                futures.add(f);
            }
            String bestIp = null;
            long bestSpeed = 0;
            for (Future<Object[]> f : futures) {
                try {
                    // Results are read in submission order, waiting up to 4 s per get; a timeout
                    // or failure only skips that IP.
                    Object[] result = f.get(4, TimeUnit.SECONDS);
                    long speed = (long) result[1];
                    // The strict comparison keeps the earlier IP on a tie, and a speed of 0 never
                    // wins.
                    if (speed > bestSpeed) {
                        bestSpeed = speed;
                        try { bestIp = (String) result[0]; } catch (Throwable ignoreCast) {}
                    }
                } catch (Throwable t) {
                    // 单条失败跳过，不影响其它探测。
                }
            }
            // Interrupts probes still running after their wait ran out.
            pool.shutdownNow();
            Log.i(TAG, "候选测速完成，最快=" + bestIp + " 速度=" + (bestSpeed / 1024) + "KB/s");
            if (callback != null) callback.onResult(bestIp);
        }, "ip-speed-probe").start();
    }

    /** 对单个 IP 做一次 Range 读，返回实测 B/s；任何异常返回 0。 */
    private static long speedOf(String originUrl, final String ip) {
        // 用临时 OkHttp 客户端，强制走指定 IP。
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .dns(new Dns() {
                    // Ignores the requested host and always returns the pinned IP, while OkHttp
                    // still uses the URL's host for the Host header and TLS certificate checks.
                    @Override public List<InetAddress> lookup(String host) throws UnknownHostException {
                        // An IP literal is parsed directly, without a DNS query.
                        return Collections.singletonList(InetAddress.getByName(ip));
                    }
                })
                .retryOnConnectionFailure(false)
                .build();
        Request req = new Request.Builder()
                .url(originUrl)
                .header("Range", "bytes=0-" + (PROBE_MAX_BYTES - 1))
                .build();
        Response resp = null;
        try {
            resp = client.newCall(req).execute();
            // Any non-2xx status or a missing body counts as speed 0.
            if (!resp.isSuccessful() || resp.body() == null) return 0;
            InputStream in = resp.body().byteStream();
            byte[] buf = new byte[16 * 1024];
            long got = 0;
            long start = System.nanoTime();
            long deadline = start + PROBE_DEADLINE_NS;
            // Reading stops at 256 KiB, at the deadline or at end of stream, whichever comes
            // first.
            while (got < PROBE_MAX_BYTES && System.nanoTime() < deadline) {
                int n = in.read(buf);
                if (n <= 0) break;
                got += n;
            }
            long elapsed = System.nanoTime() - start;
            if (got <= 0 || elapsed <= 0) return 0;
            // Timing starts after the response headers, so connect and TLS time are excluded.
            // Example: 131072 bytes in 250 ms gives 524288 B/s.
            return got * 1_000_000_000L / elapsed;
        } catch (Throwable t) {
            return 0;
        } finally {
            if (resp != null) {
                try { resp.close(); } catch (Throwable ignore) {}
            }
            // 临时客户端用完释放连接池/线程池。
            try {
                // Each probe builds its own client, so its threads and idle connections are
                // released here.
                client.dispatcher().executorService().shutdown();
                client.connectionPool().evictAll();
            } catch (Throwable ignore) {}
        }
    }
}
