/*
 * Slows chosen downloads on the client side. markSlow adds a marker query parameter to a URL. When
 * the interceptor sees that marker on a request, it sends the request without it and wraps the
 * response body in a ThrottledSource, which sleeps after reads to hold the average rate at the
 * target. Requests without the marker pass through untouched.
 */
package com.app.util.download;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

/**
 * 直链下载的客户端本地限速拦截器。
 *
 * 仅对打了 {@link #MARK_PARAM} 参数的 URL 生效，不影响其它下载。
 */
public class DirectThrottleInterceptor implements Interceptor {

    /** 触发限速的标记参数；出站请求会剥离它再发，CDN 永远不会看到。 */
    public static final String MARK_PARAM = "__tslow";

    /** 下载限速目标 2400Kbps = 300 KB/s = 307200 B/s。 */
    public static final long SLOW_BYTES_PER_SECOND = 2400L * 1024L / 8L;

    /** 给直链下载 URL 打上限速标记。 */
    public static String markSlow(String url) {
        // Null, empty or unparsable URLs come back unchanged, so their downloads run unthrottled.
        if (url == null || url.isEmpty()) return url;
        try {
            HttpUrl parsed = HttpUrl.parse(url);
            if (parsed == null) return url;
            // setQueryParameter replaces any existing value, so marking a URL twice still leaves
            // one marker.
            return parsed.newBuilder().setQueryParameter(MARK_PARAM, "1").build().toString();
        } catch (Throwable t) {
            return url;
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        // An empty marker value still counts; only an absent parameter skips throttling.
        if (url.queryParameter(MARK_PARAM) == null) {
            return chain.proceed(request);
        }
        // 剥离标记，构造真正发出的请求，CDN 不可见。
        HttpUrl cleaned = url.newBuilder().removeAllQueryParameters(MARK_PARAM).build();
        Request outbound = request.newBuilder().url(cleaned).build();
        Response response = chain.proceed(outbound);
        ResponseBody body = response.body();
        // 204 and 304 responses have no content to pace, so they are returned as they are.
        if (body == null || response.code() == 204 || response.code() == 304) {
            return response;
        }
        // 包装响应流：应用层每读 N 字节就 sleep 一会儿，把吞吐钉死在 SLOW_BYTES_PER_SECOND。
        Source throttled = new ThrottledSource(body.source(), SLOW_BYTES_PER_SECOND);
        BufferedSource buffered = Okio.buffer(throttled);
        // The original content type and length are kept, so readers still see the declared size.
        ResponseBody throttledBody = ResponseBody.create(body.contentType(), body.contentLength(), buffered);
        return response.newBuilder().body(throttledBody).build();
    }

    /** 包装 Okio Source，每次 read 后按已读字节数与目标速率差估算 sleep。 */
    public static final class ThrottledSource implements Source {
        private final Source delegate;
        private final long bytesPerSecond;
        private final long startNanos;
        private long bytesRead;

        public ThrottledSource(Source delegate, long bytesPerSecond) {
            this.delegate = delegate;
            // Rates below 1 are clamped to 1, so the division in read never divides by zero.
            this.bytesPerSecond = Math.max(1, bytesPerSecond);
            // The clock starts at construction, so any delay before the first read counts toward
            // the allowed time.
            this.startNanos = System.nanoTime();
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            long read = delegate.read(sink, byteCount);
            if (read <= 0) return read;
            bytesRead += read;
            long elapsedNanos = System.nanoTime() - startNanos;
            // Example: at 307200 B/s, after 614400 bytes the expected time is 2 s; if 1.5 s has
            // passed, sleepNanos is 0.5 s and the thread sleeps 500 ms.
            long expectedElapsedNanos = bytesRead * 1_000_000_000L / bytesPerSecond;
            long sleepNanos = expectedElapsedNanos - elapsedNanos;
            if (sleepNanos > 0) {
                // Remainders under one millisecond are dropped by the integer division.
                sleepMillisSafely(sleepNanos / 1_000_000L);
            }
            return read;
        }

        private void sleepMillisSafely(long millis) {
            // The sleep runs in slices of at most 100 ms, and the interrupt flag is checked before
            // each slice. On interrupt the flag is restored and the sleep ends early, but read
            // still returns its byte count.
            while (millis > 0) {
                if (Thread.currentThread().isInterrupted()) return;
                long chunk = Math.min(millis, 100L);
                try {
                    Thread.sleep(chunk);
                    millis -= chunk;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

        @Override
        public Timeout timeout() {
            return delegate.timeout();
        }
    }
}
