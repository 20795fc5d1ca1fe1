/*
 * Runs the detail screen's APK downloads, one per URL, through PieceDownloadEngine into the app's
 * apk folder. start downloads at full speed; startDirect marks the URL for the client-side
 * throttle. A finished file is checked against the server's MD5 before it is kept under its final
 * name; the listener that was handed in last for a URL gets progress, errors and success on the
 * main thread.
 */
package com.app.util.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.app.base.MyApplication;
import com.app.util.MD5;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A single shared instance. The tasks map is keyed by the caller's plain URL, never by the marked
 * fetch URL, and every access to it holds the instance lock.
 */
public class AppDetailDownloadManager {

    public interface OnListener {
        void onError(String message);

        void onProgressChange(int progress);

        void onSuccess(String md5);
    }

    private static final AppDetailDownloadManager INSTANCE = new AppDetailDownloadManager();
    private static final int WORKERS = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only running downloads; an entry is removed on finish or cancel.
     */
    private final Map<String, Task> tasks = new HashMap<>();

    public static AppDetailDownloadManager getInstance() {
        return INSTANCE;
    }

    private static Context context() {
        return MyApplication.get();
    }

    private static File apkDir() {
        // Falls back to internal storage when external files are unavailable. mkdirs runs on every
        // call, so the folder always exists afterwards.
        File dir = context().getExternalFilesDir("apk");
        if (dir == null) {
            dir = new File(context().getFilesDir(), "apk");
        }
        dir.mkdirs();
        return dir;
    }

    private static String fileName(String url) {
        // The same URL always maps to the same name, so a finished or resumed file is found again.
        // For example, a hash of -1 gives "ffffffff.apk".
        return Integer.toHexString(url.hashCode()) + ".apk";
    }

    public String getApkFilePath(String url) {
        // String.valueOf turns a null URL into "null" instead of throwing.
        return new File(apkDir(), fileName(String.valueOf(url))).getAbsolutePath();
    }

    public synchronized boolean isDownloading(String url) {
        return url != null && tasks.containsKey(url);
    }

    public boolean isDownloaded(String url) {
        // While a task runs, this is false even if an older copy exists, since the new file only
        // takes the final name when it completes.
        return !TextUtils.isEmpty(url) && !isDownloading(url) && new File(getApkFilePath(url)).isFile();
    }

    public synchronized int downloadProgress(String url) {
        Task task = tasks.get(url);
        // For example, 3 MB done of 12 MB gives 25. An unknown or zero total gives 0.
        return task == null || task.total <= 0 ? 0 : (int) (task.done * 100 / task.total);
    }

    /**
     * Only swaps the listener of a running task; for an unknown URL it does nothing.
     */
    public synchronized void set(String url, OnListener listener) {
        Task task = tasks.get(url);
        if (task != null) {
            task.listener = listener;
        }
    }

    public void start(String url, String md5, OnListener listener) {
        begin(url, url, md5, listener);
    }

    public void startDirect(String url, String md5, OnListener listener) {
        // Only the fetch URL is marked. The map key stays the plain URL, so isDownloading, set and
        // cancel all work with the plain URL.
        begin(url, DirectThrottleInterceptor.markSlow(url), md5, listener);
    }

    public synchronized void cancel(String url) {
        // The entry is removed before stopping, so any later finish from the stopped engine fails
        // the identity check and reports nothing.
        Task task = tasks.remove(url);
        if (task != null) {
            task.engine.stop();
        }
    }

    public boolean isInstalled(String packageName) {
        return installedVersion(packageName) != null;
    }

    /** True when the installed copy's version name is the given one, so no update is needed. */
    public boolean isNew(String packageName, String version) {
        String installed = installedVersion(packageName);
        // Exact string comparison. An installed app with no version name compares as "".
        return installed != null && installed.equals(version);
    }

    private static String installedVersion(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            PackageInfo info = context().getPackageManager().getPackageInfo(packageName, 0);
            // A missing versionName is mapped to "" so the app still counts as installed.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private synchronized void begin(final String url, String fetchUrl, final String md5, OnListener listener) {
        // A second start for a running URL only replaces the listener; the new call's md5 and
        // fetch URL are ignored.
        if (tasks.containsKey(url)) {
            set(url, listener);
            return;
        }
        final Task task = new Task();
        task.listener = listener;
        // The engine writes into a .part file, so an unfinished download never carries the final
        // name.
        final String partName = fileName(url) + ".part";
        task.engine = new PieceDownloadEngine(fetchUrl, apkDir().getAbsolutePath(), partName, WORKERS,
                new PieceDownloadEngine.Callback() {
                    @Override
                    public void onPrepared(long totalBytes, long resumedBytes) {
                        // resumedBytes starts progress from the bytes kept by an earlier attempt.
                        task.total = totalBytes;
                        task.done = resumedBytes;
                        progress(task);
                    }

                    @Override
                    public void onFirstByte() {
                    }

                    @Override
                    public void onBytes(long delta) {
                        task.done += delta;
                        progress(task);
                    }

                    @Override
                    public void onCompleted() {
                        File part = new File(apkDir(), partName);
                        String actual = MD5.getFileMd5(part);
                        // An empty expected MD5 skips the check. The comparison ignores case, so
                        // an uppercase hash from the server matches. A mismatch, or an unreadable
                        // part that gives null, deletes the part so the next start fetches the
                        // file again.
                        if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(actual)) {
                            part.delete();
                            finish(url, task, "文件校验失败", null);
                            return;
                        }
                        File target = new File(getApkFilePath(url));
                        // Any older copy is deleted first so the rename is not blocked by an
                        // existing file.
                        target.delete();
                        if (!part.renameTo(target)) {
                            finish(url, task, "保存文件失败", null);
                            return;
                        }
                        finish(url, task, null, actual);
                    }

                    @Override
                    public void onError(String msg) {
                        finish(url, task, msg, null);
                    }
                });
        // The task is put in the map before start, so a callback that arrives quickly still finds
        // its task in finish.
        tasks.put(url, task);
        task.engine.start();
    }

    private void progress(final Task task) {
        final int percent = task.total <= 0 ? 0 : (int) (task.done * 100 / task.total);
        // A post happens only when the whole percent changes. reported starts at -1, so the first
        // 0 is still sent.
        if (percent == task.reported) {
            return;
        }
        task.reported = percent;
        // The listener is read when the post runs, so one swapped in by set in the meantime gets
        // the update.
        mainHandler.post(() -> {
            OnListener listener = task.listener;
            if (listener != null) {
                listener.onProgressChange(percent);
            }
        });
    }

    private void finish(final String url, final Task task, final String error, final String md5) {
        synchronized (this) {
            // Identity check: a task that was cancelled, or replaced by a new one for the same
            // URL, reports nothing.
            if (tasks.get(url) != task) {
                return;
            }
            tasks.remove(url);
        }
        // The entry is already removed, so isDownloading is false inside onSuccess and onError,
        // which run on the main thread.
        mainHandler.post(() -> {
            OnListener listener = task.listener;
            if (listener == null) {
                return;
            }
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onSuccess(md5);
            }
        });
    }

    /**
     * The fields are volatile because engine threads write them while the main thread and callers
     * read them.
     */
    private static class Task {
        PieceDownloadEngine engine;
        volatile OnListener listener;
        volatile long total;
        volatile long done;
        volatile int reported = -1;
    }
}
