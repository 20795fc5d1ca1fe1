/*
 * Downloads one URL into a file in a directory, either as 1 MB pieces fetched in parallel with
 * HTTP Range requests or, when the server reports no total length or no range support, as one
 * streamed GET. start hands off to prepareAndRun on a daemon thread, which probes with HEAD and
 * then GET bytes=0-0, sizes the data file, restores progress from a ".qcp" sidecar if it matches,
 * and runs workers that claim piece indexes from a shared atomic counter. Each finished piece sets
 * its flag in done under metaLock and rewrites the sidecar, so a later instance can resume. The
 * stopped and failed flags are polled by every loop to end work early.
 */
package com.app.util.download;

import android.util.Log;

import com.app.oldui.support.PreferredDns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 分段+多线程下载引擎，支持断点续传。
 *
 * <h3>关键机制</h3>
 * <ol>
 *   <li><b>对齐1MB分片+待拉队列</b>：worker循环{@code nextIndex.getAndIncrement}自取下一片。</li>
 *   <li><b>预分配+串行HEAD/探测</b>：setLength预分配一次；HEAD/GET(0-0)顺序串行，DNS走{@link PreferredDns}。</li>
 *   <li><b>分片级独立重试</b>（最多2次，线性退避）+{@code stopped/failed}打断，外部打断走{@link #stop()}。</li>
 *   <li><b>失败即止(failed)→fail并qcp留存</b>。</li>
 *   <li><b>qcp断点</b>：每片完成后持久化，重开时从已完成分片续传。</li>
 *   <li><b>ETag校验</b>：ETag/总长/分片大小不一致时不续传。</li>
 * </ol>
 *
 * <h3>使用</h3>
 * <pre>
 * PieceDownloadEngine e = new PieceDownloadEngine(url, dir, name, 4, callback);
 * e.start();   // 异步，回调在后台线程
 * // 需要打断时调 e.stop()，qcp保留，下次新建实例start()自动续
 * </pre>
 */
public class PieceDownloadEngine {
    private static final String TAG = "PieceDownloadEngine";

    // ---------------- 常量 ----------------
    private static final int PIECE_SIZE = 1024 * 1024;      // 1MB 对齐片粒度
    /**
     * Pieces are read in chunks of at most 16 KB, so a full 1 MB piece takes at least 64 reads.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Attempts run from 0 to PIECE_RETRY inclusive, so each piece gets at most three requests.
     */
    private static final int PIECE_RETRY = 2;               // 分片级最多2次独立重试
    /**
     * The sleep before a retry is 300 ms after the first failure and 600 ms after the second.
     */
    private static final long RETRY_DELAY_MS = 300;         // 线性退避 300ms*次数
    private static final int CONNECT_TIMEOUT_MS = 10000;    // 连接超时 10s
    private static final int READ_TIMEOUT_MS = 20000;       // 读超时 20s

    /**
     * Methods are called on background threads. onBytes may be called concurrently from several
     * workers. onFirstByte fires on the first chunk of every piece attempt, not once per download.
     */
    public interface Callback {
        /** 拿到总长后回调:totalBytes=总字节(-1未知), resumedBytes=断点续传已存在字节 */
        void onPrepared(long totalBytes, long resumedBytes);
        /** 收到第一段真字节 */
        void onFirstByte();
        /** 新写入字节,传增量; a failed piece attempt takes its bytes back with a negative delta */
        void onBytes(long delta);
        /** 全部完成成功 */
        void onCompleted();
        /** 失败(重试耗尽等) */
        void onError(String msg);
    }

    private final String url;
    private final String dir;
    private final String name;
    /**
     * Clamped to at least 1 here; the actual thread count is also capped at pieceCount.
     */
    private final int workerCount;
    private final Callback callback;

    /**
     * Flipped once by stop via compareAndSet.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);   // 外部打断标志
    /**
     * Set once by fail; workers stop claiming pieces as soon as it is true.
     */
    private final AtomicBoolean failed = new AtomicBoolean(false);    // 分片最终失败标
    /**
     * Starts from the byte total of restored pieces and grows with every chunk written.
     */
    private final AtomicLong doneBytes = new AtomicLong(0);
    /**
     * getAndIncrement gives each index to exactly one worker; any value at or past pieceCount just
     * ends that worker.
     */
    private final AtomicInteger nextIndex = new AtomicInteger(0);     // 待拉队列游标

    /**
     * Guards done while it is read for the sidecar, filled by loadResume, or checked by
     * allPiecesDone.
     */
    private final Object metaLock = new Object();
    // 下面字段在prepare阶段赋值(prepareAndRun同线程),worker启动后只读
    private volatile OkHttpClient client;
    private volatile File dataFile;
    private volatile File metaFile;
    private volatile long total;
    private volatile int pieceCount;
    /**
     * Only whole pieces are recorded, so a partly written piece is fetched again from its start on
     * resume.
     */
    private volatile boolean[] done;
    private volatile String etag;
    /**
     * Holds each call only while execute is blocked in it, so stop can cancel it.
     */
    private final List<Call> activeCalls = Collections.synchronizedList(new ArrayList<Call>());
    /**
     * Null until prepareAndRun creates it, so an early stop skips the shutdown.
     */
    private volatile ExecutorService pool;

    /**
     * Does no network or disk work; everything happens after start.
     */
    public PieceDownloadEngine(String url, String dir, String name, int workerCount, Callback callback) {
        this.url = url;
        this.dir = dir;
        this.name = name;
        this.workerCount = Math.max(1, workerCount);
        this.callback = callback;
    }

    /** 异步启动(后台线程)，不阻塞调用线程；已有qcp断点时自动续传 */
    public void start() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                prepareAndRun();
            }
        }, "piece-download-prepare");
        // Daemon, so this thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * 立即打断本次下载：
     * 设stopped → cancel所有在途Call → shutdownNow池 → 持久化qcp → 关闭client调度线程并清连接池。
     * 重复调用无效果。
     */
    public void stop() {
        // Only the first call gets past this; later calls return at once.
        if (!stopped.compareAndSet(false, true)) return;
        // Iterating a synchronizedList requires holding its lock; cancelled calls throw in their
        // threads, which then see stopped and exit without failing.
        synchronized (activeCalls) {
            for (Call c : activeCalls) {
                try { c.cancel(); } catch (Throwable ignored) {}
            }
            activeCalls.clear();
        }
        // 中断worker池
        ExecutorService p = pool;
        // shutdownNow interrupts workers, including those sleeping between retries, which then
        // return false.
        if (p != null) {try { p.shutdownNow(); } catch (Throwable ignored) {}}
        // 持久化qcp（让断点尽可能准）
        persistMeta();
        // 释放client资源
        OkHttpClient c = client;
        // Releases the client's dispatcher threads and pooled connections; prepareAndRun does the
        // same in its finally block.
        if (c != null) {
            try {
                c.dispatcher().executorService().shutdown();
                c.connectionPool().evictAll();
            } catch (Throwable ignored) {}
        }
    }

    // ================= 内部实现（以下在后台线程运行） =================

    private void prepareAndRun() {
        try {
            File d = new File(dir);
            if (!d.exists()) d.mkdirs();
            dataFile = new File(dir, name);
            metaFile = new File(dir, name + ".qcp");

            // 构建专用client（仅HTTP/1.1、短超时、不自动重试）
            OkHttpClient.Builder b = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .dns(PreferredDns.get())
                    .addInterceptor(new DirectThrottleInterceptor())
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .retryOnConnectionFailure(false);
            // Connection retries are disabled, leaving retrying to downloadPiece's own loop.
            client = b.build();

            // 1) HEAD 拿Content-Length/Accept-Ranges/ETag
            long clen = -1;
            boolean ranges = false;
            String headEtag = null;
            // A non-2xx HEAD leaves clen at -1 so the GET probe runs; an IOException here goes to
            // the outer catch and fails the download.
            Response head = execute("HEAD", null);
            if (head != null) {
                if (head.isSuccessful()) {
                    clen = parseTotal(head);
                    // Only an Accept-Ranges value of "bytes" counts as range support.
                    ranges = "bytes".equalsIgnoreCase(head.header("Accept-Ranges"));
                    headEtag = head.header("ETag");
                }
                head.close();
            }
            // 2) 长度未知 → GET bytes=0-0 探测总长/Range支持/ETag（HEAD已有ETag则沿用）
            if (clen <= 0) {
                // A 206 reply carries Content-Range such as "bytes 0-0/5242880", read by
                // parseTotal as 5242880; a 200 reply gives the body length instead and sets ranges
                // false, overriding HEAD.
                Response pr = execute("GET", "bytes=0-0");
                if (pr != null) {
                    clen = parseTotal(pr);
                    ranges = pr.code() == 206;    // 206=支持续传
                    if (headEtag == null) headEtag = pr.header("ETag");
                    pr.close();
                }
            }
            if (stopped.get()) return;

            // 3) 不支持Range 或 总长未知 → 单线程流式降级（无断点，直接写数据文件，不写qcp）
            if (clen <= 0 || !ranges) {
                streamDownload(clen);
                return;
            }

            total = clen;
            etag = headEtag;
            // Ceiling division: total 2,500,000 gives (2,500,000 + 1,048,575) / 1,048,576 = 3
            // pieces, the last holding 402,848 bytes.
            pieceCount = (int) ((total + PIECE_SIZE - 1) / PIECE_SIZE);
            done = new boolean[pieceCount];

            // 4) 加载qcp（ETag校验一致才续）+预分配数据文件
            boolean resumed = loadResume();
            // Without a usable sidecar, the old one is removed and the file is sized to total so
            // pieces can be written at any offset in any order.
            if (!resumed) {
                deleteMeta();
                RandomAccessFile raf = null;
                try {
                    raf = new RandomAccessFile(dataFile, "rw");
                    raf.setLength(total);    // 预分配
                } finally {
                    closeQuietly(raf);
                }
            }
            if (stopped.get()) return;

            // resumedBytes is the summed length of the pieces restored by loadResume.
            callback.onPrepared(total, doneBytes.get());

            // 5) worker池按分片领取
            int w = Math.min(workerCount, pieceCount);
            pool = Executors.newFixedThreadPool(w);
            for (int i = 0; i < w; i++) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        workerLoop();
                    }
                });
            }
            // shutdown takes no new tasks; awaitTermination then blocks until every workerLoop
            // returns, and an interrupt here falls through to the checks below.
            pool.shutdown();
            try {
                pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {}

            if (stopped.get()) return;    // 外部打断，不回调，qcp已存
            if (failed.get()) return;     // 分片最终失败，已回调onError
            // Catches the case where workers ended with pieces left undone but neither flag set.
            if (!allPiecesDone()) {
                fail("下载未完成");
                return;
            }
            // 全部片完成：持久化最终qcp后回调完成
            persistMeta();
            // The sidecar written just before holds all bits set to 1.
            callback.onCompleted();
        } catch (Throwable t) {
            // Covers probe and file errors too; a null exception message becomes the generic text.
            if (!stopped.get()) fail(t.getMessage() == null ? "下载失败" : t.getMessage());
        } finally {
            // 释放client资源
            OkHttpClient c = client;
            if (c != null) {
                try {
                    c.dispatcher().executorService().shutdown();
                    c.connectionPool().evictAll();
                } catch (Throwable ignored) {}
            }
        }
    }

    /** worker：循环{getAndIncrement}拿下一片直到队列底或stopped/failed */
    private void workerLoop() {
        // Each worker opens its own RandomAccessFile so seek positions are not shared between
        // threads.
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(dataFile, "rw");
            while (!stopped.get() && !failed.get()) {
                int idx = nextIndex.getAndIncrement();
                if (idx >= pieceCount) return;
                // Pieces restored from the sidecar are already in the file and counted.
                if (done[idx]) continue;
                // false means stop or final failure, so the worker exits instead of claiming
                // another piece.
                if (!downloadPiece(raf, idx)) return;
            }
        } catch (Throwable t) {
            if (!stopped.get()) fail("文件打开失败: " + t.getMessage());
        } finally {
            closeQuietly(raf);
        }
    }

    /** 分片级独立下载：Range单连续读，贴总长截断，最多2次重试，失败标failed返回false */
    private boolean downloadPiece(RandomAccessFile raf, int index) {
        // Index 2 with total 2,500,000 gives start 2,097,152 and end 2,499,999; the Range end is
        // inclusive.
        long start = (long) index * PIECE_SIZE;
        long end = Math.min(start + PIECE_SIZE, total) - 1;
        for (int attempt = 0; attempt <= PIECE_RETRY; attempt++) {
            if (stopped.get() || failed.get()) return false;
            Response resp = null;
            long written = 0;
            try {
                resp = execute("GET", "bytes=" + start + "-" + end);
                if (resp == null) throw new IllegalStateException("无响应");
                // A 200 would carry the file from byte 0, which must not be written at this
                // piece's offset.
                if (resp.code() != 206) {
                    // 未返回分段内容(如HTTP200)，按失败重试
                    throw new IllegalStateException("未返回分段内容(HTTP " + resp.code() + ")");
                }
                ResponseBody body = resp.body();
                if (body == null) throw new IllegalStateException("响应体为空");
                InputStream in = body.byteStream();
                // Seeking on every attempt makes a retry overwrite the piece from its start.
                raf.seek(start);
                byte[] buf = new byte[BUFFER_SIZE];
                long remaining = end - start + 1;
                boolean first = true;
                while (remaining > 0) {
                    if (stopped.get() || failed.get()) return false;
                    // Capping each read at remaining means no byte past the requested range is
                    // written.
                    int need = (int) Math.min(buf.length, remaining);
                    int read = in.read(buf, 0, need);
                    if (read < 0) throw new IllegalStateException("连接提前结束");
                    raf.write(buf, 0, read);
                    remaining -= read;
                    written += read;
                    if (first) {
                        first = false;
                        notifyFirstByte();
                    }
                    doneBytes.addAndGet(read);
                    notifyBytes(read);
                }
                // The flag is set only after every byte of the piece is written, then the sidecar
                // is rewritten.
                synchronized (metaLock) {
                    done[index] = true;
                }
                persistMeta();
                return true;
            } catch (Throwable t) {
                // The next attempt writes the whole piece again, so this attempt's bytes are taken
                // back from the count.
                doneBytes.addAndGet(-written);
                notifyBytes(-written);
                // A stop usually shows up here as an exception from the cancelled call.
                if (stopped.get()) return false;    // 已被打断：静默退出，不重试不标失败
                Log.w(TAG, "分片重试[" + index + "] 第" + (attempt + 1) + "次: " + t.getMessage());
                // After the third attempt fail sets failed, which makes the other workers stop
                // too.
                if (attempt >= PIECE_RETRY) {
                    fail("分段下载失败: " + t.getMessage());
                    return false;
                }
                try {
                    Thread.sleep(RETRY_DELAY_MS * (attempt + 1));
                } catch (InterruptedException ignored) {
                    // Only shutdownNow interrupts this sleep, so the piece is left undone without
                    // calling fail.
                    return false;
                }
            } finally {
                // Runs on every exit path, including the early returns, releasing the connection.
                if (resp != null) resp.close();
            }
        }
        return false;
    }

    /** 同步单次请求(HEAD=method"HEAD"无Range;GET传range) */
    private Response execute(String method, String range) throws java.io.IOException {
        // identity encoding keeps the body length equal to the bytes stored and to Content-Length.
        Request.Builder b = new Request.Builder().url(url)
                .header("Accept-Encoding", "identity");
        if ("HEAD".equals(method)) b.head();
        if (range != null) b.header("Range", range);
        // client must already be built, so this works only after prepareAndRun's setup.
        Call call = client.newCall(b.build());
        activeCalls.add(call);
        try {
            return call.execute();
        } finally {
            activeCalls.remove(call);
        }
    }

    /** 不支持分段或总长未知 → 单线程流式下载（无断点，直接写数据文件） */
    private void streamDownload(long preLen) {
        Response resp = null;
        RandomAccessFile raf = null;
        try {
            // The streamed path writes no sidecar, so an old one is removed.
            deleteMeta();    // 流式无qcp,清残留
            resp = execute("GET", null);
            if (resp == null || !resp.isSuccessful()) {
                throw new IllegalStateException("HTTP " + (resp == null ? "无响应" : resp.code()));
            }
            ResponseBody body = resp.body();
            if (body == null) throw new IllegalStateException("响应体为空");
            // contentLength is -1 when unknown; then the probed length, possibly -1, is reported
            // as total.
            if (body.contentLength() > 0) total = body.contentLength();
            else total = preLen;
            raf = new RandomAccessFile(dataFile, "rw");
            // Truncates old content, since the stream rewrites the file from byte 0.
            raf.setLength(0);
            InputStream in = body.byteStream();
            byte[] buf = new byte[BUFFER_SIZE];
            int read;
            boolean first = true;
            while ((read = in.read(buf)) >= 0) {
                // Returns with a partial file and no callback.
                if (stopped.get()) return;
                if (read == 0) continue;
                raf.write(buf, 0, read);
                if (first) {
                    first = false;
                    // onPrepared is sent only with the first nonempty chunk, so an empty body
                    // completes without it.
                    callback.onPrepared(total, 0);
                    notifyFirstByte();
                }
                doneBytes.addAndGet(read);
                notifyBytes(read);
            }
            if (!stopped.get()) callback.onCompleted();
        } catch (Throwable t) {
            if (!stopped.get()) fail(t.getMessage() == null ? "下载失败" : t.getMessage());
        } finally {
            if (resp != null) resp.close();
            closeQuietly(raf);
        }
    }

    private boolean allPiecesDone() {
        synchronized (metaLock) {
            for (boolean b : done) if (!b) return false;
            return true;
        }
    }

    /**
     * For the last piece total - start is smaller: index 2 with total 2,500,000 gives 402,848.
     */
    private long pieceLength(int index) {
        long start = (long) index * PIECE_SIZE;
        return Math.min(PIECE_SIZE, total - start);
    }

    /**
     * Swallowing listener exceptions keeps them from being caught in downloadPiece and treated as
     * a piece failure.
     */
    private void notifyBytes(long delta) {
        try { callback.onBytes(delta); } catch (Throwable ignored) {}
    }

    private void notifyFirstByte() {
        try { callback.onFirstByte(); } catch (Throwable ignored) {}
    }

    /**
     * compareAndSet lets only the first failure persist progress and call onError, even when
     * several workers fail together.
     */
    private void fail(String msg) {
        if (stopped.get()) return;
        if (failed.compareAndSet(false, true)) {
            persistMeta();    // 当前进度qcp留存,下次启动自动续
            try { callback.onError(msg); } catch (Throwable ignored) {}
        }
    }

    // ---------------- qcp断点表 ----------------

    /** 加载qcp；ETag/total/url一致才续，不一致清meta走重下 */
    private boolean loadResume() {
        // No sidecar or no data file means a fresh start; a sidecar without its data file is
        // removed.
        if (metaFile == null || !metaFile.exists() || !dataFile.exists()) {
            if (metaFile != null && metaFile.exists() && !dataFile.exists()) deleteMeta();
            return false;
        }
        // 数据文件长度必须=total，否则当全新处理
        if (dataFile.length() != total) {
            dataFile.delete();
            deleteMeta();
            return false;
        }
        BufferedReader r = null;
        try {
            // The sidecar holds the five lines url=, total=, piece=, etag= and bits= in the order
            // persistMeta writes them.
            r = new BufferedReader(new InputStreamReader(new FileInputStream(metaFile), "UTF-8"));
            String srcUrl = r.readLine();
            String tl = r.readLine();
            String pl = r.readLine();
            String et = r.readLine();
            String bits = r.readLine();
            if (srcUrl == null || !srcUrl.startsWith("url=")
                    || tl == null || !tl.equals("total=" + total)
                    || pl == null || !pl.equals("piece=" + PIECE_SIZE)
                    || et == null || !et.equals("etag=" + (etag == null ? "" : etag))
                    || bits == null || !bits.startsWith("bits=")) {
                // The data file is kept here, but every piece is downloaded again.
                deleteMeta();    // ETag/参数任一不一致 → 丢弃断点表，全部重下
                return false;
            }
            // url不一致→清旧数据
            if (!srcUrl.equals("url=" + url)) {
                dataFile.delete();
                deleteMeta();
                return false;
            }
            String b = bits.substring("bits=".length());
            // The bits string needs exactly one character per piece.
            if (b.length() != pieceCount) {
                deleteMeta();
                return false;
            }
            long finished = 0;
            synchronized (metaLock) {
                for (int i = 0; i < pieceCount; i++) {
                    // '1' marks a finished piece; any other character leaves it undone.
                    done[i] = b.charAt(i) == '1';
                    if (done[i]) finished += pieceLength(i);
                }
            }
            doneBytes.set(finished);
            Log.i(TAG, "恢复断点: " + finished + "/" + total);
            return true;
        } catch (Throwable t) {
            // Any read or parse error discards the sidecar and starts fresh.
            deleteMeta();
            return false;
        } finally {
            if (r != null) try { r.close(); } catch (Throwable ignored) {}
        }
    }

    /** 持久化qcp(先写临时文件再改名替换); synchronized, as workers share the one temp file */
    private synchronized void persistMeta() {
        // Does nothing before prepare sets these fields, and in streaming mode where done stays
        // null.
        if (metaFile == null || total <= 0 || done == null) return;
        StringBuilder sb = new StringBuilder(256);
        // The content is built under the lock and written outside it, keeping file I/O off
        // metaLock.
        synchronized (metaLock) {
            sb.append("url=").append(url).append('\n');
            sb.append("total=").append(total).append('\n');
            sb.append("piece=").append(PIECE_SIZE).append('\n');
            sb.append("etag=").append(etag == null ? "" : etag).append('\n');
            sb.append("bits=");
            for (boolean b : done) sb.append(b ? '1' : '0');
        }
        // The content goes to a ".tmp" file first, then replaces the sidecar by delete and rename.
        File tmp = new File(metaFile.getAbsolutePath() + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
            fos.close();
            fos = null;
            metaFile.delete();
            tmp.renameTo(metaFile);
        } catch (Throwable t) {
            // Save errors are only logged; the download continues.
            Log.w(TAG, "保存断点失败: " + t.getMessage());
        } finally {
            if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
        }
    }

    private void deleteMeta() {
        if (metaFile != null && metaFile.exists()) metaFile.delete();
    }

    private static void closeQuietly(RandomAccessFile raf) {
        if (raf != null) try { raf.close(); } catch (Throwable ignored) {}
    }

    /** 解析总长：Content-Range末段 > 响应体长度 > Content-Length */
    private static long parseTotal(Response resp) {
        // Text after the last '/' is parsed; "bytes 0-0/5242880" yields 5242880, and "*" fails
        // parsing and falls through.
        String cr = resp.header("Content-Range");
        if (cr != null) {
            int s = cr.lastIndexOf('/');
            if (s >= 0) {
                try { return Long.parseLong(cr.substring(s + 1).trim()); } catch (Throwable ignored) {}
            }
        }
        // contentLength is -1 when the body length is unknown, so the Content-Length header is
        // tried next.
        long len = resp.body() == null ? -1 : resp.body().contentLength();
        if (len > 0) return len;
        String h = resp.header("Content-Length");
        if (h != null) {
            try { return Long.parseLong(h.trim()); } catch (Throwable ignored) {}
        }
        // -1 makes prepareAndRun try the next probe or fall back to streaming.
        return -1;
    }
}
