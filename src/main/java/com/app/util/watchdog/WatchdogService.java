/*
 * Foreground service that checks every 15 seconds, on the main looper, whether a process named
 * after the package is running, and starts the app's launch activity when it is not. Two marker
 * files in the app's files directory steer that decision. The user-exit marker is consumed once
 * and stops the service, while the background marker only skips the relaunch for as long as it
 * exists. Static helpers start the service and create or remove the markers, and onTaskRemoved
 * also writes the user-exit marker. Liveness comes from ActivityManager, then from /proc cmdlines.
 */
package com.app.util.watchdog;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * 后台进程守护服务。
 *
 * <p>职责：
 * <ul>
 *     <li>1. 常驻前台（低优先级）。</li>
 *     <li>2. 周期性轮询主进程，判断是否需要拉起主进程。</li>
 *     <li>3. 用户主动退出后不再拉起（检查 {@code watchdog_user_exit} 标记文件）。</li>
 *     <li>4. 后台/桌面切换期间不拉起（检查 {@code watchdog_background} 标记文件）。</li>
 * </ul>
 */
public class WatchdogService extends Service {

    private static final String TAG = "WatchdogService";
    private static final int NOTIFICATION_ID = 9001;
    private static final String CHANNEL_ID = "watchdog_channel";
    /**
     * This is the delay between heartbeat ticks. The first tick is posted with no delay from
     * onCreate.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 15_000;

    /** 用户主动退出后的抑制标记文件路径。 */
    private static final String USER_EXIT_FLAG = "watchdog_user_exit";

    /** 后台/桌面切换期间的抑制标记文件路径。 */
    private static final String BACKGROUND_FLAG = "watchdog_background";

    private Handler mHandler;
    /**
     * Read and written only on the main looper, together with the heartbeat. It stops a tick that
     * was already dequeued from rescheduling itself after onDestroy or stopSelf.
     */
    private boolean mRunning;

    private final Runnable mHeartbeat = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) return;
            try {
                boolean stopSelf = false;
                // The user-exit check deletes the marker as it reads it, so it acts once. If the
                // delete fails, the tick falls through to the background check and may relaunch.
                if (!isMainProcessAlive()) {
                    // 检查是否是用户主动退出导致的死亡
                    if (userExitFlag(WatchdogService.this).exists()
                            && userExitFlag(WatchdogService.this).delete()) {
                        // 用户主动退出，本次不拉起，直接关闭 watchdog 自身
                        Log.i(TAG, "main process exited by user, stop watchdog");
                        stopSelf = true;
                    } else if (backgroundFlag(WatchdogService.this).exists()) {
                        // 后台/桌面切换导致的死亡，本次不拉起
                        Log.i(TAG, "main process died in background, skip relaunch");
                    } else {
                        // 前台异常死亡，拉起
                        Log.i(TAG, "main process died in foreground, relaunching");
                        relaunchMain();
                    }
                }
                if (stopSelf) {
                    mRunning = false;
                    stopSelf();
                    return;
                }
            } catch (Throwable t) {
                Log.e(TAG, "heartbeat error", t);
            }
            // Rescheduling happens after every tick that did not stop the service, including ticks
            // that threw.
            mHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };

    public WatchdogService() {
    }

    /** 判断当前进程是否为主进程（进程名与包名相同）。 */
    public static boolean isMainProcess(Context context) {
        // Reads at most the first 128 bytes of /proc/self/cmdline and strips NUL separators before
        // comparing with the package name. Any exception makes the method answer true.
        try {
            java.io.RandomAccessFile reader = new java.io.RandomAccessFile(
                "/proc/self/cmdline", "r");
            byte[] buf = new byte[128];
            int len = reader.read(buf);
            reader.close();
            String cmdline = len > 0 ? new String(buf, 0, len).replace("\0", "").trim() : "";
            return context.getPackageName().equals(cmdline);
        } catch (Throwable t) {
            return true;
        }
    }

    /** 启动 watchdog 服务。 */
    public static void startWatchdog(Context context) {
        try {
            Intent intent = new Intent(context, WatchdogService.class);
            // From API 26, a service started this way has to call startForeground soon after it
            // starts; onCreate does that through startForegroundCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable t) {
            Log.e(TAG, "startWatchdog failed", t);
        }
    }

    /** 标记用户主动退出。 */
    public static void markUserExit(Context context) {
        try {
            // If the marker already exists, createNewFile returns false, and that is ignored.
            userExitFlag(context).createNewFile();
        } catch (Throwable t) {
            Log.e(TAG, "markUserExit failed", t);
        }
    }

    /** 清除用户主动退出标记。 */
    public static void clearUserExit(Context context) {
        try {
            userExitFlag(context).delete();
        } catch (Throwable ignored) {}
    }

    /** 标记后台/桌面切换状态开始。 */
    public static void markBackground(Context context) {
        try {
            backgroundFlag(context).createNewFile();
        } catch (Throwable ignored) {}
    }

    /** 清除后台标记（回到前台）。 */
    public static void clearBackground(Context context) {
        try {
            backgroundFlag(context).delete();
        } catch (Throwable ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "WatchdogService created in process " + android.os.Process.myPid());
        startForegroundCompat();
        // Using the main looper means the heartbeat, onDestroy and onTaskRemoved never run at the
        // same time.
        mHandler = new Handler(Looper.getMainLooper());
        mRunning = true;
        mHandler.post(mHeartbeat);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and the
        // recreated instance starts a fresh heartbeat in onCreate.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // 任务被移除时视为用户主动退出
        try {
            Log.i(TAG, "task removed, stop watchdog");
            // The marker outlives this service. A later watchdog instance that finds the main
            // process dead consumes it and stops, unless clearUserExit removes it first.
            markUserExit(this);
        } catch (Throwable ignored) {}
        stopSelf();
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        mRunning = false;
        if (mHandler != null) {
            // Clears the pending heartbeat so that no tick runs after destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /** 通过系统 API 查找主进程是否存活。 */
    private boolean isMainProcessAlive() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return true; // 无法判断，保守返回 true 避免拉起
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            String mainPackage = getPackageName();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // A process counts as the main one only when its name equals the package name
                // exactly, so processes with a suffixed name do not count.
                if (mainPackage.equals(info.processName)) {
                    return true;
                }
            }
            // 列表中未找到主进程时，退回到扫描 /proc/ 目录
            return isMainProcessAliveViaProc(mainPackage);
        } catch (Throwable t) {
            // 异常保守返回 true，不拉起
            return true;
        }
    }

    /** 读取 /proc/ 目录判断主进程是否存活。 */
    private boolean isMainProcessAliveViaProc(String mainPackage) {
        try {
            File proc = new File("/proc");
            File[] pidDirs = proc.listFiles();
            // An unreadable /proc listing reports the process as dead, and the heartbeat may then
            // relaunch. Exceptions here also return false, unlike the ActivityManager path.
            if (pidDirs == null) return false;
            for (File pidDir : pidDirs) {
                String pid = pidDir.getName();
                // Only directories whose names start with a digit are process entries. Unreadable
                // entries are skipped, and the scan moves on.
                if (pid.isEmpty() || !Character.isDigit(pid.charAt(0))) continue;
                java.io.RandomAccessFile reader = null;
                try {
                    reader = new java.io.RandomAccessFile(new File(pidDir, "cmdline"), "r");
                    byte[] buf = new byte[128];
                    int len = reader.read(buf);
                    if (len > 0) {
                        String cmdline = new String(buf, 0, len).replace("\0", "").trim();
                        if (mainPackage.equals(cmdline)) {
                            return true;
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable t) {
            return false;
        }
        return false;
    }

    /** 拉起主进程 MainActivity。 */
    private void relaunchMain() {
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP
                // with SINGLE_TOP reuses an existing instance instead of stacking another one.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launch);
            }
        } catch (Throwable t) {
            Log.e(TAG, "relaunchMain failed", t);
        }
    }

    /** 将自身提升为前台服务。 */
    private void startForegroundCompat() {
        try {
            // Below API 26 nothing is done, so on those releases the service is never promoted to
            // the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                // The minimum-importance channel is created only when it does not already exist,
                // and its badge is disabled.
                if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                    NotificationChannel channel = new NotificationChannel(
                            CHANNEL_ID, "后台服务", NotificationManager.IMPORTANCE_MIN);
                    channel.setShowBadge(false);
                    nm.createNotificationChannel(channel);
                }
                Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
                builder.setContentTitle("")
                        .setContentText("")
                        .setSmallIcon(android.R.drawable.stat_notify_sync);
                startForeground(NOTIFICATION_ID, builder.build());
            }
        } catch (Throwable t) {
            Log.e(TAG, "startForegroundCompat failed", t);
        }
    }

    /**
     * Both marker paths depend only on the files directory, so every process of the app sees the
     * same markers.
     */
    private static File userExitFlag(Context context) {
        return new File(context.getFilesDir(), USER_EXIT_FLAG);
    }

    private static File backgroundFlag(Context context) {
        return new File(context.getFilesDir(), BACKGROUND_FLAG);
    }
}
