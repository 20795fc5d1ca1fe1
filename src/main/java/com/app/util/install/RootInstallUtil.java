/*
 * Runs package-manager commands through su on one background thread and reports results on the
 * main thread. checkRoot stats known su paths, then runs probe commands and caches the answer in a
 * volatile field that isRootAvailable and isRootChecked read. installAsync passes the file to
 * installBlocking, which walks a list of command variants through runCommand. It looks for a
 * success marker in the merged output and, on failure, maps the bracketed code through
 * parseFailure into a user message. runCommand starts a process, drains its output on a separate
 * thread, and returns null on any exception or a sentinel exit code on timeout.
 */
package com.app.util.install;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 基于 root 的静默安装工具。
 *
 * 行为约定：
 *  1. 仅在 {@link #checkRoot()} 返回 true 时才真正能配合 su 使用。
 *  2. 静默安装命令按优先级尝试：
 *     pm install -r -d <path>  → cmd package install -r -d <path> → su 0 pm install ... → pm install ...
 *  3. 安装结果判定：输出包含 "Success" 视为成功；遇到 INSTALL_FAILED_USER_RESTRICTED 时用 --user 0 等变体重试，
 *     遇到 INSTALL_FAILED_MEDIA_UNAVAILABLE 时把文件拷贝到 /data/local/tmp 后再尝试。
 */
public class RootInstallUtil {

    private static final String TAG = "RootInstallUtil";
    /** Root 探测命令的等待上限（秒）。 */
    private static final int ROOT_CHECK_TIMEOUT = 3;
    /** 首次静默安装的等待上限（秒）。 */
    private static final int INSTALL_TIMEOUT = 60;
    /** 后续兜底安装命令的等待上限（秒）。 */
    private static final int INSTALL_RETRY_TIMEOUT = 30;
    /** runCommand 在超时时返回该 sentinel，让上层可以分辨正常失败 vs 超时。 */
    private static final int TIMEOUT_EXIT_CODE = -2;

    /**
     * Null until checkRoot has run, then true or false for the rest of the process. Volatile, so a
     * result written on one thread is seen by others; nothing in this class resets it.
     */
    private static volatile Boolean sRootAvailable = null;

    /**
     * A single worker thread, so install and uninstall requests run one at a time in submission
     * order, never in parallel.
     */
    private static final ExecutorService sExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted to the main looper, so InstallCallback runs on the UI thread.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    private RootInstallUtil() {
    }

    /**
     * 同步检测设备是否有可用 root（su）权限。
     * 内部有缓存，第一次成功/失败后结果即定型。
     * 先用文件系统检测 /system/bin/su 等常见路径，确认存在才执行 su 命令，
     * 没有则直接判定无 root。
     */
    public static boolean checkRoot() {
        // Once a result is cached, later calls return it without starting su again.
        if (sRootAvailable != null) {
            return sRootAvailable;
        }
        boolean result = false;
        // With no su file at any known path, no process is spawned and false is cached at once.
        if (!hasSuBinary()) {
            Log.d(TAG, "root available = false (no su binary)");
            sRootAvailable = false;
            return false;
        }
        // Tried in order until one prints evidence of root: id run as root prints uid=0, and the
        // echo prints root_ok. A probe that throws gives null and a timed-out probe gives empty
        // output, so either moves on to the next. In the worst case the caller blocks for about
        // three times ROOT_CHECK_TIMEOUT.
        String[][] commands = {
                {"su", "-c", "id"},
                {"su", "0", "id"},
                {"su", "-c", "echo root_ok"},
        };
        for (String[] cmd : commands) {
            CommandResult r = runCommand(cmd, ROOT_CHECK_TIMEOUT);
            if (r != null && (r.output.contains("uid=0") || r.output.contains("root_ok"))) {
                result = true;
                break;
            }
        }
        // Cached even when false, so root gained later is not detected while the process lives.
        sRootAvailable = result;
        Log.d(TAG, "root available = " + result);
        return result;
    }

    /**
     * 通过文件系统检测常见 su 二进制文件路径，是否存在。
     * 只做 stat 操作，快速返回。
     */
    private static boolean hasSuBinary() {
        // Checks existence only, without testing that the file is executable. An exception on one
        // path is swallowed and the next path is tried.
        String[] paths = {
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/su/bin/su",
                "/data/adb/magisk/su",
        };
        for (String p : paths) {
            try {
                if (new File(p).exists()) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * 使用 root 进行静默安装。
     *
     * @param apkFile  待安装的 APK 文件。
     * @param callback 回调（运行在主线程），可为 null。
     */
    public static void installAsync(final File apkFile, final InstallCallback callback) {
        // The existence check also runs on the worker thread. A null or missing file skips
        // installBlocking and reports failure with a fixed message.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String msg;
                if (apkFile == null || !apkFile.exists()) {
                    msg = "安装文件不存在";
                } else {
                    msg = installBlocking(apkFile);
                    // installBlocking signals success by returning null, which is turned here into
                    // the success flag and a fixed success message.
                    success = (msg == null);
                    if (msg == null) {
                        msg = "安装成功";
                    }
                }
                if (callback != null) {
                    final boolean ok = success;
                    final String finalMsg = msg;
                    sMain.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinished(ok, finalMsg);
                        }
                    });
                }
            }
        });
    }

    /** 阻塞执行静默安装，返回 null 表示成功，否则返回错误消息。 */
    private static String installBlocking(File apkFile) {
        // The quoted path goes into the su -c strings, which a shell parses. The last plain pm
        // command passes its arguments directly through ProcessBuilder, so it uses the raw path.
        String path = shellQuote(apkFile.getAbsolutePath());
        String[][] commands = new String[][]{
                {"su", "-c", "pm install -r -d " + path},
                {"su", "-c", "cmd package install -r -d " + path},
                {"su", "0", "sh", "-c", "pm install -r -d " + path},
                {"pm", "install", "-r", "-d", apkFile.getAbsolutePath()},
        };
        for (int i = 0; i < commands.length; i++) {
            String[] cmd = commands[i];
            // 首条命令用更长超时，后续兜底命令使用较短超时。
            int timeoutSec = (i == 0) ? INSTALL_TIMEOUT : INSTALL_RETRY_TIMEOUT;
            CommandResult result = runCommand(cmd, timeoutSec);
            if (result == null) {
                continue;
            }
            if (result.exitCode == TIMEOUT_EXIT_CODE) {
                // 命令超时后不再尝试其他变体，直接放弃静默安装。
                Log.d(TAG, "install attempt timed out, stop retrying: " + Arrays.toString(cmd));
                return "静默安装失败，已切换普通安装";
            }
            String out = result.output == null ? "" : result.output;
            Log.d(TAG, "cmd=" + Arrays.toString(cmd)
                    + " exit=" + result.exitCode + " out=" + out);
            // Matched case-insensitively anywhere in the output, e.g. a line reading Success. A
            // line such as Failure [INSTALL_FAILED_X] does not contain "success", so it falls
            // through.
            if (out.toLowerCase().contains("success")) {
                return null;
            }
            String lower = out.toLowerCase();
            // Only an explicit failure report ends the loop. Output with neither marker, such as
            // an error printed by su itself, lets the next command variant run.
            if (lower.contains("install_failed") || lower.contains("failure [")) {
                // INSTALL_FAILED_USER_RESTRICTED 时依次尝试 "--user 0" 等多种变体。
                if (lower.contains("user_restricted")) {
                    // Each variant runs through su -c with a 30-second limit. Install_failed
                    // output from a later variant replaces out, so the message reported comes from
                    // the last attempt that gave a failure code.
                    String[] variants = new String[]{
                            "pm install -r -d --user 0 " + path,
                            "cmd package install -r -d --user 0 " + path,
                            // 最后兜底：以 com.android.shell 作为安装来源
                            "pm install -r -d -i com.android.shell " + path,
                    };
                    for (String variant : variants) {
                        CommandResult retry = runCommand(new String[]{"su", "-c", variant}, INSTALL_RETRY_TIMEOUT);
                        if (retry == null) continue;
                        String retryOut = retry.output == null ? "" : retry.output;
                        Log.d(TAG, "restricted retry=" + variant + " out=" + retryOut);
                        if (retryOut.toLowerCase().contains("success")) {
                            return null;
                        }
                        if (retryOut.toLowerCase().contains("install_failed")) {
                            out = retryOut;
                        }
                    }
                    return parseFailure(out);
                }
                // 如果是 INSTALL_FAILED_MEDIA_UNAVAILABLE，尝试拷贝到临时目录再安装
                if (lower.contains("media_unavailable")) {
                    // The temp name reuses the APK's file name and is quoted separately, because
                    // that name may contain spaces or quotes.
                    String tmp = "/data/local/tmp/xiaocao_root_" + apkFile.getName();
                    CommandResult cp = runCommand(new String[]{"su", "-c", "cp " + path + " " + shellQuote(tmp)}, 30);
                    // Only a copy that exited 0 is installed from. If the copy fails, control
                    // falls through to parseFailure on the original output.
                    if (cp != null && cp.exitCode == 0) {
                        String pathTmp = shellQuote(tmp);
                        String[] tmpCommands = new String[]{
                                "pm install -r -d " + pathTmp,
                                "cmd package install -r -d " + pathTmp,
                        };
                        // Stops at the first variant that gives a verdict. On success or
                        // install_failed the temp copy is removed before returning; if neither
                        // variant gives a verdict, it is removed after the loop.
                        for (String tc : tmpCommands) {
                            CommandResult r = runCommand(new String[]{"su", "-c", tc}, INSTALL_TIMEOUT);
                            if (r == null) continue;
                            String ro = r.output == null ? "" : r.output;
                            if (ro.toLowerCase().contains("success")) {
                                runCommand(new String[]{"su", "-c", "rm -f " + pathTmp}, 10);
                                return null;
                            }
                            if (ro.toLowerCase().contains("install_failed")) {
                                runCommand(new String[]{"su", "-c", "rm -f " + pathTmp}, 10);
                                return parseFailure(ro);
                            }
                        }
                        runCommand(new String[]{"su", "-c", "rm -f " + pathTmp}, 10);
                    }
                }
                // Reached for any other failure code, and for media_unavailable when the copy
                // failed or neither temp install gave a verdict. In those cases the original
                // output is parsed.
                return parseFailure(out);
            }
        }
        // 所有命令均未成功。
        return "静默安装失败，已切换普通安装";
    }

    /**
     * False both before any check and when the check found no root; this method never runs the
     * check itself.
     */
    public static boolean isRootAvailable() {
        return sRootAvailable != null && sRootAvailable;
    }

    public static boolean isRootChecked() {
        return sRootAvailable != null;
    }

    /**
     * Takes the text between the first '[' and the first ']', so "Failure
     * [INSTALL_FAILED_VERSION_DOWNGRADE]" yields the downgrade message. With no brackets, or ']'
     * before '[', the code is empty and the generic retry message is returned. The switch is exact
     * and case-sensitive; an unrecognized code is echoed inside the default message.
     */
    private static String parseFailure(String out) {
        int start = out.indexOf('[');
        int end = out.indexOf(']');
        String code = (start >= 0 && end > start) ? out.substring(start + 1, end) : "";
        switch (code) {
            case "INSTALL_FAILED_MISSING_FEATURE":
            case "INSTALL_FAILED_OLDER_SDK":
                return "系统版本过低或缺少必要功能";
            case "INSTALL_PARSE_FAILED_NOT_APK":
            case "INSTALL_PARSE_FAILED_NO_CERTIFICATES":
            case "INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES":
            case "INSTALL_PARSE_FAILED_BAD_MANIFEST":
            case "INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION":
                return "安装包解析失败，文件可能损坏";
            case "INSTALL_FAILED_INVALID_APK":
            case "INSTALL_FAILED_INVALID_URI":
            case "INSTALL_FAILED_INVALID_ZIP_FILE":
                return "安装包损坏或无效";
            case "INSTALL_FAILED_UPDATE_INCOMPATIBLE":
            case "INSTALL_FAILED_ALREADY_EXISTS":
            case "INSTALL_FAILED_SESSION_MISMATCH":
                return "应用已安装但签名不一致，需先卸载旧版";
            case "INSTALL_FAILED_VERSION_DOWNGRADE":
                return "已安装更高版本，无法降级安装";
            case "INSTALL_FAILED_DUPLICATE_PERMISSION":
                return "与已安装应用的权限声明冲突";
            case "INSTALL_FAILED_NO_MATCHING_ABIS":
                return "安装包不支持此设备的CPU架构";
            case "INSTALL_FAILED_ABI_MISMATCH":
                return "安装包与设备架构不兼容";
            case "INSTALL_FAILED_INSTANT_APP_INVALID":
                return "即时应用状态异常";
            case "INSTALL_FAILED_CONFLICTING_PROVIDER":
                return "与已安装应用的内容提供者冲突";
            case "INSTALL_FAILED_NEWER_SDK":
                return "应用要求更高的系统版本";
            case "INSTALL_FAILED_DEXOPT":
                return "应用优化失败，请清除缓存后重试";
            case "INSTALL_FAILED_INSUFFICIENT_STORAGE":
            case "INSTALL_FAILED_MEDIA_UNAVAILABLE":
                return "存储空间不足";
            case "INSTALL_FAILED_VERIFICATION_FAILURE":
            case "INSTALL_FAILED_VERIFICATION_TIMEOUT":
                return "安装校验失败";
            case "INSTALL_FAILED_USER_RESTRICTED":
                return "当前用户没有安装权限";
            case "INSTALL_FAILED_ABORTED":
                return "安装被系统中断，请重试";
            case "INSTALL_FAILED_PACKAGE_CHANGED":
                return "应用包信息已变更，需重新安装";
            case "INSTALL_FAILED_NOT_PRELOADED":
                return "预装应用不匹配";
            case "INSTALL_FAILED_CONTAINER_ERROR":
                return "安装路径无法写入，请检查存储状态";
            case "INSTALL_FAILED_INVALID_INSTALL_LOCATION":
                return "安装位置无效";
            case "INSTALL_FAILED_SHARED_USER_INCOMPATIBLE":
                return "安装包的共享用户与已安装应用不兼容";
            case "INSTALL_FAILED_SDK_SANDBOX_VERSION_DOWNGRADE":
                return "SDK沙箱版本不兼容";
            case "INSTALL_FAILED_PERMISSION_MODEL_DOWNGRADE":
                return "应用权限模型不兼容";
            default:
                if (TextUtils.isEmpty(code)) {
                    return "安装失败，请重试";
                }
                return "安装失败（" + code + "），请重试或联系客服";
        }
    }

    /**
     * Returns null when the process cannot start or anything throws, including interruption while
     * waiting. On timeout it returns TIMEOUT_EXIT_CODE with empty output; otherwise it returns the
     * real exit code with the collected text.
     */
    private static CommandResult runCommand(String[] command, int timeoutSec) {
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            // stderr is merged into stdout, so failure text printed on either stream reaches the
            // callers' marker checks.
            pb.redirectErrorStream(true);
            process = pb.start();
            final StringBuilder sb = new StringBuilder();
            final Process processRef = process;
            // 用独立线程持续读取输出，避免输出过多时进程因管道阻塞。
            Thread drainer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(processRef.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append('\n');
                        }
                    } catch (Throwable ignore) {
                    }
                }
            });
            drainer.start();
            // Waits for the process, not the drainer. On timeout the process is destroyed and
            // anything already read is discarded.
            boolean finished = process.waitFor(timeoutSec, TimeUnit.SECONDS);
            if (!finished) {
                process.destroy();
                return new CommandResult(TIMEOUT_EXIT_CODE, "");
            }
            // Gives the reader up to 300 ms to reach end of stream after exit; lines not read by
            // then are missing from the result.
            drainer.join(300);
            return new CommandResult(process.exitValue(), sb.toString());
        } catch (Throwable th) {
            Log.d(TAG, "runCommand failed: " + Arrays.toString(command) + " -> " + th.getMessage());
            return null;
        } finally {
            // Runs on every path, including normal exit and the timeout return, so each started
            // process is destroyed before runCommand returns.
            try {
                if (process != null) process.destroy();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 以 root 权限执行一段 shell 命令，阻塞返回 true 表示 exitCode=0。
     */
    public static boolean runRootShell(String command) {
        // The command goes to su -c as one string, so callers must quote their own arguments. Only
        // exit code 0 counts, so a timeout (-2) or a start failure gives false.
        CommandResult r = runCommand(new String[]{"su", "-c", command}, 15);
        return r != null && r.exitCode == 0;
    }

    /**
     * Wraps the string in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, a'b becomes 'a'\''b', which the shell reads as one literal
     * word.
     */
    private static String shellQuote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * Tries pm uninstall, then cmd package uninstall, stopping at the first output that contains
     * success. A null packageName becomes the text null through String.valueOf. Failure output is
     * not parsed, so every failure gets the same fixed message.
     */
    public static void uninstallAsync(final String packageName, final InstallCallback callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String quotedName = shellQuote(String.valueOf(packageName));
                String[][] commands = new String[][]{
                        {"su", "-c", "pm uninstall " + quotedName},
                        {"su", "-c", "cmd package uninstall " + quotedName},
                };
                String result = "卸载失败";
                for (String[] cmd : commands) {
                    CommandResult r = runCommand(cmd, 30);
                    if (r == null) {
                        continue;
                    }
                    if (r.output != null && r.output.toLowerCase().contains("success")) {
                        result = null;
                        break;
                    }
                }
                if (callback != null) {
                    final String finalResult = result;
                    sMain.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinished(finalResult == null, finalResult == null ? "卸载成功" : finalResult);
                        }
                    });
                }
            }
        });
    }

    /**
     * Invoked once per request on the main thread, with the outcome and a user-facing message.
     */
    public interface InstallCallback {
        void onFinished(boolean success, String message);
    }

    /**
     * exitCode equals TIMEOUT_EXIT_CODE after a timeout. output holds the merged stdout and stderr
     * lines, each ending in a newline.
     */
    public static class CommandResult {
        public final int exitCode;
        public final String output;

        public CommandResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}
