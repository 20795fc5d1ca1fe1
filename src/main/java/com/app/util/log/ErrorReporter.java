/*
 * Collects crash and error details into one JSON text and POSTs it to a report endpoint, keeping a
 * copy on disk whenever sending may fail. The uncaught-exception hook, the manual report method
 * and the throttled event method all build JSON through the same device and version helpers. They
 * send it through postReport and fall back to savePending, which writes into the shared pending
 * directory. resendPendingReports drains that directory on a background thread at startup. init
 * must run first because it sets the application context that the directory, device ID and version
 * helpers read.
 */
package com.app.util.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.app.bean.Config;
import com.app.util.HawkConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 全局异常上报 + 重试队列。
 *
 * 1. 崩溃时先落盘，成功发送后删除，失败则在下次启动时重发（最多保留 20 条，按文件名排序，单次最多成功重发 5 条）；
 * 2. 上报内容包含：设备 ID、设备型号与品牌、Android 版本、应用版本、错误类型、错误信息、堆栈、最近 logcat；
 * 3. 上报 URL：去掉配置末尾斜杠后拼接 /api.php?act=application_error_report；
 * 4. 上报流程中的异常都会被捕获，不会影响主程序。
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    private static final String PENDING_DIR = "crash_pending";
    /**
     * Cap on stored pending files; savePending deletes the oldest beyond this after each write.
     */
    private static final int MAX_PENDING_REPORTS = 20;
    /**
     * Counts only successful resends, so failed files do not use up the budget of one startup
     * pass.
     */
    private static final int MAX_RESEND_ONCE = 5;
    /**
     * Used for both the connect and read timeouts, so one request can block for about twice this
     * long.
     */
    private static final int POST_TIMEOUT_MS = 5000;
    private static final int LOGCAT_LINES = 300;

    /**
     * Application context set by init; the helpers fall back to "unknown", an empty string or 0
     * while it is null, except pendingDir, which dereferences it directly.
     */
    private static Context appContext;

    private ErrorReporter() {}

    /**
     * The context is stored before the handler is installed and the resend thread starts, because
     * both reach pendingDir through this field.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        installCrashHandler();
        resendPendingReports();
    }

    private static void installCrashHandler() {
        // The earlier handler is captured so it still runs after reporting, keeping the platform's
        // normal crash handling.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    String report = buildReport("crash", e);
                    // The report goes to disk before the network attempt, so a crash that kills
                    // the process mid-post still leaves it for the next startup; if the save
                    // returns null, no post is tried.
                    File pendingFile = savePending(report);
                    if (pendingFile != null) {
                        if (postReport(report)) {
                            pendingFile.delete();
                        }
                    }
                } catch (Throwable ignore) {
                    Log.e(TAG, "崩溃上报流程异常", ignore);
                }
                // This runs on the crashing thread after the report work, which can take up to the
                // connect and read timeouts.
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * Runs on its own thread so callers never wait on the network; only a failed post is saved for
     * a later resend.
     */
    public static void report(final String errorType, final Throwable throwable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String report = buildReport(errorType, throwable);
                    if (!postReport(report)) {
                        savePending(report);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "手动上报失败", t);
                }
            }
        }, "error-report").start();
    }

    /**
     * Last send time per "category.name" key, shared by every reportEvent caller.
     */
    private static final ConcurrentHashMap<String, Long> sLastEventAt = new ConcurrentHashMap<>();
    private static final long EVENT_THROTTLE_MS = 60_000L;

    public static void reportEvent(final String category, final String name,
                                   final String message, final String extraJson,
                                   final boolean includeLogcat) {
        final String key = category + "." + name;
        long now = System.currentTimeMillis();
        Long last = sLastEventAt.get(key);
        // A repeat of the same key within 60 seconds is dropped. For example, a first call at t=0
        // passes, a call at t=59s returns here, and a call at t=61s sends again.
        if (last != null && now - last < EVENT_THROTTLE_MS) {
            return;
        }
        sLastEventAt.put(key, now);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("device_id", getDeviceId());
                    json.put("device_model", Build.MODEL == null ? "" : Build.MODEL);
                    json.put("device_brand", Build.BRAND == null ? "" : Build.BRAND);
                    json.put("android_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
                    json.put("app_version", getAppVersionName());
                    json.put("app_version_code", String.valueOf(getAppVersionCode()));
                    // The "event:" prefix keeps events apart from crash types on the server, and
                    // extraJson travels in the stack_trace field.
                    json.put("error_type", "event:" + key);
                    json.put("error_message", message == null ? "" : message);
                    json.put("stack_trace", extraJson == null ? "" : extraJson);
                    // Logcat is optional here because collecting it spawns a process.
                    String logcat = includeLogcat ? collectLogcat() : "";
                    json.put("logcat", logcat);

                    String report = json.toString();
                    if (!postReport(report)) {
                        savePending(report);
                    }
                } catch (Throwable t) {
                    android.util.Log.e(TAG, "事件上报失败", t);
                }
            }
        }, "event-report").start();
    }

    /**
     * Pending files are posted oldest first, since their timestamped names sort in time order.
     */
    private static void resendPendingReports() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = pendingDir();
                    File[] files = dir.listFiles();
                    if (files == null || files.length == 0) {
                        return;
                    }
                    Arrays.sort(files);
                    int attempts = 0;
                    for (File file : files) {
                        if (attempts >= MAX_RESEND_ONCE) {
                            break;
                        }
                        try {
                            byte[] data = readFileBytes(file);
                            // A file that is empty or could not be read (null) is removed without
                            // a post.
                            if (data == null || data.length == 0) {
                                file.delete();
                                continue;
                            }
                            String report = new String(data, "UTF-8");
                            // Only a 2xx answer deletes the file; a failure leaves it for the next
                            // startup and does not increase attempts. With 8 files where the first
                            // 3 fail, the next 5 succeed and the loop stops.
                            if (postReport(report)) {
                                file.delete();
                                attempts++;
                            }
                        } catch (Throwable ignore) {
                        }
                    }
                } catch (Throwable ignore) {
                }
            }
        }, "error-resend").start();
    }

    /**
     * Creates the directory on demand, so callers can list or write into it right away.
     */
    private static File pendingDir() {
        File dir = new File(appContext.getFilesDir(), PENDING_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns the written file, or null if there is no context or any step throws; the crash
     * handler uses that null to skip posting.
     */
    private static File savePending(String report) {
        if (appContext == null) {
            return null;
        }
        try {
            File dir = pendingDir();
            // The zero-padded timestamp makes name order match time order, which the sorting when
            // pruning and resending relies on.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            File file = new File(dir, "crash_" + timestamp + ".json");
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(report.getBytes("UTF-8"));
            }

            // Pruning runs after the write, so the new file is counted. With 22 files, the sort
            // puts the 2 oldest first and both are deleted.
            File[] files = dir.listFiles();
            if (files != null && files.length > MAX_PENDING_REPORTS) {
                Arrays.sort(files);
                for (int i = 0; i < files.length - MAX_PENDING_REPORTS; i++) {
                    files[i].delete();
                }
            }
            return file;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Returns the whole file, or null on any read error.
     */
    private static byte[] readFileBytes(File file) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Reports success only for a 2xx status; any exception, including a bad URL, counts as
     * failure. The connection is always disconnected in finally.
     */
    private static boolean postReport(String report) {
        HttpURLConnection connection = null;
        try {
            byte[] payload = report.getBytes("UTF-8");
            URL url = new URL(getReportUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(POST_TIMEOUT_MS);
            connection.setReadTimeout(POST_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(payload);
            outputStream.flush();
            outputStream.close();
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Throwable ignore) {
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * A null or empty errorType falls back to the throwable's class name, or "unknown" when there
     * is no throwable.
     */
    private static String buildReport(String errorType, Throwable throwable) {
        try {
            JSONObject json = new JSONObject();
            json.put("device_id", getDeviceId());
            json.put("device_model", Build.MODEL == null ? "" : Build.MODEL);
            json.put("device_brand", Build.BRAND == null ? "" : Build.BRAND);
            json.put("android_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            json.put("app_version", getAppVersionName());
            json.put("app_version_code", String.valueOf(getAppVersionCode()));
            json.put("error_type", errorType == null || errorType.isEmpty()
                    ? (throwable != null ? throwable.getClass().getName() : "unknown")
                    : errorType);
            String message = throwable != null && throwable.getMessage() != null ? throwable.getMessage() : "";
            json.put("error_message", message);
            json.put("stack_trace", buildStackTrace(throwable));
            json.put("logcat", collectLogcat());
            return json.toString();
        } catch (Throwable ignore) {
            // If building the JSON fails, a minimal JSON text holding only the type and the
            // failure's message is returned instead, so callers always get something to send or
            // save.
            return "{\"error_type\":\"report_build_failed\",\"error_message\":\"" + ignore.getMessage() + "\"}";
        }
    }

    /**
     * Walks the cause chain for at most 5 throwables, each with up to 60 frames. A throwable with
     * 75 frames prints 60 "at" lines followed by "... 15 more".
     */
    private static String buildStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < 5) {
            sb.append(current.getClass().getName());
            if (current.getMessage() != null) {
                sb.append(": ").append(current.getMessage());
            }
            sb.append('\n');
            StackTraceElement[] stack = current.getStackTrace();
            int limit = Math.min(stack.length, 60);
            for (int i = 0; i < limit; i++) {
                sb.append("    at ").append(stack[i].toString()).append('\n');
            }
            if (stack.length > limit) {
                sb.append("    ... ").append(stack.length - limit).append(" more\n");
            }
            // The "Caused by: " prefix is only written when another cause follows, and it precedes
            // that cause's class name on the next pass.
            current = current.getCause();
            depth++;
            if (current != null) {
                sb.append("Caused by: ");
            }
        }
        return sb.toString();
    }

    /**
     * Dumps the recent logcat buffer (-d exits instead of following, -t limits the line count, *:E
     * keeps error level and above) and returns whatever was read, or an empty string on failure.
     */
    private static String collectLogcat() {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            Process process = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-d", "-v", "time", "-t", String.valueOf(LOGCAT_LINES), "*:E"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
            String line;
            int lines = 0;
            // The counter also caps the lines read, in case the tool prints more than asked.
            while ((line = reader.readLine()) != null && lines < LOGCAT_LINES) {
                sb.append(line).append('\n');
                lines++;
            }
            // Destroying the process after reading keeps it from lingering once the needed lines
            // are read.
            process.destroy();
        } catch (Throwable ignore) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignore) {
            }
        }
        return sb.toString();
    }

    /**
     * Falls back to "unknown" when there is no context, the setting is null, or the lookup throws.
     */
    private static String getDeviceId() {
        if (appContext == null) {
            return "unknown";
        }
        try {
            return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID) != null
                    ? Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                    : "unknown";
        } catch (Throwable ignore) {
            return "unknown";
        }
    }

    /**
     * Looks up this package's own info and returns an empty string on any error.
     */
    private static String getAppVersionName() {
        if (appContext == null) {
            return "";
        }
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return info.versionName;
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * Same lookup as getAppVersionName, returning 0 on any error.
     */
    private static int getAppVersionCode() {
        if (appContext == null) {
            return 0;
        }
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return info.versionCode;
        } catch (Throwable ignore) {
            return 0;
        }
    }

    /**
     * Uses the trimmed config.www when present and falls back to a fixed address otherwise.
     */
    private static String getReportUrl() {
        String base = "";
        try {
            Config config = HawkConfig.CONFIG;
            if (config != null && config.www != null && !config.www.trim().isEmpty()) {
                base = config.www.trim();
            }
        } catch (Throwable ignore) {
        }
        if (base.isEmpty()) {
            base = "https://www.app-reports.example";
        }
        // One trailing slash is removed so the path joins cleanly, e.g. a base ending in "/"
        // yields base + "/api.php?act=application_error_report" rather than a double slash.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/api.php?act=application_error_report";
    }
}
