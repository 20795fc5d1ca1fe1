/*
 * Copies a readable file onto a mounted removable volume on a worker thread and reports progress,
 * the written path or an integer error code through Callback. exportToUsb starts the thread, and
 * the thread runs doExport. doExport validates the source and checks write permission, asks
 * findRemovableRoots for candidate directories, and tries each one in order until copyApk
 * succeeds. findRemovableRoots reads paths from StorageManager on API 24 and later, falling back
 * to /proc/mounts when that finds none; older releases use /proc/mounts only. It then drops
 * internal-storage paths, missing directories and, when permission is held, roots that fail a
 * probe write. Every callback runs on the worker thread.
 */
package com.app.util.usb;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 利用系统 StorageManager 将安装包导出到 USB 移动存储（外部存储）。
 *
 * 设计要点：
 * 1. 通过 StorageManager.getStorageVolumes() 等系统 API 检测外部（可移除）存储设备，
 *    不可移除的“内部存储”卷一律跳过。
 * 2. 异步把安装包 File 写入到外部存储可读写目录，并实时上报进度。
 */
public class UsbApkExporter {

    private static final String TAG = "UsbApkExporter";

    private UsbApkExporter() {
    }

    /** 导出结果回调（在子线程被调用）。 */
    public interface Callback {
        void onProgress(int percent);

        void onSuccess(String path);

        void onError(int code);
    }

    /**
     * Codes passed to onError are 1 for a missing source and 2 for no usable removable root; 3
     * (permission), 4 (space) and 5 (I/O) are declared at the end of the class.
     */
    public static final int ERROR_SOURCE_MISSING = 1;
    public static final int ERROR_NO_USB = 2;

    /**
     * Returns at once, and each call gets its own "usb-apk-export" thread, so overlapping calls
     * copy concurrently and can target the same output name. The worker keeps the application
     * context when one exists, otherwise the context as passed, which may be null.
     */
    public static void exportToUsb(final Context context, final File apkFile, final Callback callback) {
        final Context appCtx = (context != null && context.getApplicationContext() != null)
                ? context.getApplicationContext() : context;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                doExport(appCtx, apkFile, callback);
            }
        }, "usb-apk-export");
        thread.start();
    }

    /**
     * Cheap checks come first: a null, missing, non-regular, empty or unreadable source yields
     * ERROR_SOURCE_MISSING before permission or any volume lookup is attempted.
     */
    private static void doExport(final Context context, final File apkFile, final Callback callback) {
        if (apkFile == null || !apkFile.exists() || !apkFile.isFile()
                || apkFile.length() <= 0 || !apkFile.canRead()) {
            notifyError(callback, ERROR_SOURCE_MISSING);
            return;
        }

        if (!hasWritePermission(context)) {
            notifyError(callback, ERROR_NO_PERMISSION);
            return;
        }

        List<File> roots = findRemovableRoots(context);
        if (roots.isEmpty()) {
            notifyError(callback, ERROR_NO_USB);
            return;
        }

        final long total = apkFile.length();
        // 记录候选存储可用空间不足的情况，作为整体失败时的一个补充提示
        int fallbackError = ERROR_IO;
        for (File root : roots) {
            if (root == null) continue;
            long freeDynamic = root.getUsableSpace();
            // A usable-space value of 0 is treated as unknown rather than full, so that root is
            // still tried. A 10 MB source against 4 MB free skips the root.
            if (freeDynamic > 0 && freeDynamic < total) {
                fallbackError = ERROR_NO_SPACE;
                continue;
            }
            try {
                String target = copyApk(apkFile, root, total, callback);
                // The first root that copies wins, and any remaining roots are left untouched.
                if (callback != null) callback.onSuccess(target);
                return;
            } catch (SecurityException se) {
                Log.d(TAG, "export permission denied: " + root + " " + se.getMessage());
                fallbackError = ERROR_NO_PERMISSION;
            } catch (IOException ioe) {
                Log.d(TAG, "export io error: " + root + " " + ioe.getMessage());
                fallbackError = ERROR_IO;
            }
        }
        notifyError(callback, fallbackError);
    }

    private static void notifyError(final Callback callback, final int code) {
        if (callback != null) {
            callback.onError(code);
        }
    }

    /** 查找可移除（USB 等）外部存储根目录。 */
    public static List<File> findRemovableRoots(Context context) {
        // The LinkedHashSet drops duplicate paths while keeping discovery order, and that order
        // decides which root doExport tries first.
        java.util.Set<String> candidates = new java.util.LinkedHashSet<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            collectFromStorageManager(context, candidates);
            if (candidates.isEmpty()) {
                // 兜底：系统 API 未找到可移除卷时，退回系统挂载列表
                collectFromProcMounts(candidates);
            }
        } else {
            collectFromProcMounts(candidates);
        }

        List<File> result = new ArrayList<File>();
        // Without write permission on API 23 and later, the probe write is skipped and existing
        // directories are returned unverified. doExport never gets here without permission, but
        // other callers of this public method can.
        boolean canWriteExternal = hasWritePermission(context);
        for (String path : candidates) {
            if (TextUtils.isEmpty(path)) continue;
            if (isInternalStoragePath(path)) continue;

            File root = new File(path);
            if (!root.exists() || !root.isDirectory()) continue;

            if (canWriteExternal) {
                if (!isWritableRoot(root)) continue;
            }
            result.add(root);
        }
        return result;
    }

    private static void collectFromStorageManager(Context context, java.util.Set<String> out) {
        if (context == null) return;
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (sm == null) return;

            // Only volumes that are both removable and in the MEDIA_MOUNTED state contribute
            // paths. Any exception, including a missing API, is logged and leaves the set as it
            // was.
            List<StorageVolume> volumes = sm.getStorageVolumes();
            if (volumes == null) return;
            for (StorageVolume volume : volumes) {
                if (volume == null) continue;
                if (!volume.isRemovable()) continue;
                String state = volume.getState();
                if (!Environment.MEDIA_MOUNTED.equals(state)) continue;
                String path = getVolumePath(volume);
                if (!TextUtils.isEmpty(path)) {
                    out.add(path);
                }
            }
        } catch (Throwable t) {
            Log.d(TAG, "getStorageVolumes error: " + t.getMessage());
        }
    }

    /**
     * 使用反射读取 StorageVolume 的物理路径。
     * 优先使用 {@code getDirectory()}，失败再退回 {@code getPath()}。
     */
    private static String getVolumePath(StorageVolume volume) {
        // Lookup is reflective because getDirectory exists only from API 30. Earlier releases
        // throw here and the hidden getPath is tried instead; null is returned when both fail or
        // give an empty path.
        try {
            Method getDirectory = StorageVolume.class.getMethod("getDirectory");
            Object dir = getDirectory.invoke(volume);
            if (dir instanceof File) {
                String path = ((File) dir).getAbsolutePath();
                if (!TextUtils.isEmpty(path)) return path;
            }
        } catch (Throwable ignore) {
        }

        try {
            Method getPath = StorageVolume.class.getMethod("getPath");
            Object path = getPath.invoke(volume);
            if (path instanceof String && !TextUtils.isEmpty((String) path)) {
                return (String) path;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /** 兜底方案：解析 /proc/mounts 收集 vfat / exfat / ntfs 等可移除挂载点。 */
    private static void collectFromProcMounts(java.util.Set<String> out) {
        BufferedReader reader = null;
        try {
            // Each mount line has whitespace-separated fields. For example, "dev /mnt/media_rw/X
            // vfat rw 0 0" yields "/mnt/media_rw/X", while an ext4 or tmpfs line is skipped by the
            // type filter below.
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\\s+");
                // 每行格式：设备 挂载点 文件系统类型 ...，只用前三段
                if (parts.length < 3) continue;
                String path = parts[1];
                String type = parts[2];
                if (!"vfat".equals(type) && !"exfat".equals(type) && !"ntfs".equals(type)
                        && !"texfat".equals(type)) {
                    continue;
                }
                if (TextUtils.isEmpty(path)) continue;
                out.add(path);
            }
        } catch (Throwable t) {
            Log.d(TAG, "read /proc/mounts error: " + t.getMessage());
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * 把 APK 复制到指定的 USB 根目录（以原文件名）。
     *
     * @param source   原始 APK 文件
     * @param usbRoot  例如 /storage/udisk1
     * @param total    源文件总字节数，用于进度计算
     * @param callback 用于上报进度的回调
     * @return 拷贝成功后写到 USB 上的完整路径
     */
    private static String copyApk(File source, File usbRoot, long total, Callback callback)
            throws IOException {
        if (!usbRoot.exists() || !usbRoot.isDirectory()) {
            throw new IOException("usb root unavailable");
        }
        // The target keeps the source's file name directly under the root. A previous file with
        // that name is deleted first, and failing to delete it aborts this root with IOException.
        File out = new File(usbRoot, source.getName());
        // 避免和已存在同名文件冲突（极端情况）
        if (out.exists() && !out.delete()) {
            throw new IOException("cannot overwrite target");
        }

        FileInputStream in = null;
        FileOutputStream fos = null;
        boolean done = false;
        try {
            in = new FileInputStream(source);
            fos = new FileOutputStream(out);
            byte[] buffer = new byte[8192];
            long copied = 0;
            int read;
            int lastReported = -1;
            if (callback != null) callback.onProgress(0);
            while ((read = in.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
                copied += read;
                // Percent is derived from bytes copied against the pre-measured total. With a
                // 1,000,000-byte source, after 61 full buffers (499,712 bytes) it is 49. The clamp
                // keeps the value at 100 if the source grew after it was measured.
                int percent = total > 0 ? (int) (copied * 100 / total) : 100;
                if (percent > 100) percent = 100;
                // Reporting only on change limits onProgress to about 101 calls per copy.
                if (percent != lastReported) {
                    lastReported = percent;
                    if (callback != null) callback.onProgress(percent);
                }
            }
            fos.flush();
            // done is set only after every byte is written and flushed. Any exception before that
            // point leaves it false, so the finally block deletes the partial target while the
            // exception still propagates to doExport.
            done = true;
        } finally {
            closeQuietly(in);
            closeQuietly(fos);
            // 复制失败时删除写了一半的目标文件
            if (!done) {
                try {
                    if (out.exists()) {
                        out.delete();
                    }
                } catch (Throwable ignore) {
                }
            }
        }

        // 成功后上报 100%
        if (callback != null) callback.onProgress(100);
        // Listeners usually see 100 twice, once from the loop and once from the report just above.
        return out.getAbsolutePath();
    }

    private static boolean isInternalStoragePath(String path) {
        String canonical;
        try {
            // Canonicalising resolves symlinks, so an alias of primary storage is compared by its
            // real target. If resolution fails, the raw path is used.
            canonical = new File(path).getCanonicalPath();
        } catch (Throwable t) {
            canonical = path;
        }

        // 主外部存储（用户可见的内部空间）跳过
        try {
            File external = Environment.getExternalStorageDirectory();
            if (external != null) {
                String extCanonical = external.getCanonicalPath();
                if (canonical.equals(extCanonical)) return true;
            }
        } catch (Throwable ignore) {
        }

        // 其他常见虚拟/内置路径
        return canonical.startsWith("/storage/emulated")
                || canonical.startsWith("/storage/self")
                || canonical.startsWith("/mnt/sdcard")
                || canonical.startsWith("/mnt/shell");
    }

    /**
     * canWrite is checked first. Then a file named with System.nanoTime is created and deleted.
     * createNewFile returning false, or any exception, counts as not writable.
     */
    private static boolean isWritableRoot(File root) {
        try {
            if (!root.canWrite()) return false;
            // 主动写一个临时文件验证真实可写性
            File test = new File(root, ".zhushou_usb_test_" + System.nanoTime());
            if (test.createNewFile()) {
                //noinspection ResultOfMethodCallIgnored
                test.delete();
                return true;
            }
        } catch (Throwable t) {
            Log.d(TAG, "write test failed: " + root + " " + t.getMessage());
        }
        return false;
    }

    /**
     * A null context or a release before API 23 counts as granted, while an exception from the
     * permission check counts as denied.
     */
    private static boolean hasWritePermission(Context context) {
        if (context == null) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try {
            int res = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return res == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Close failures are swallowed so that cleanup in finally blocks cannot replace the exception
     * already in flight.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignore) {
        }
    }

    /** 错误码：空间不足。 */
    public static final int ERROR_NO_SPACE = 4;

    /** 错误码：无USB读写权限。 */
    public static final int ERROR_NO_PERMISSION = 3;

    /** 错误码：复制 I/O 过程出错。 */
    public static final int ERROR_IO = 5;
}
