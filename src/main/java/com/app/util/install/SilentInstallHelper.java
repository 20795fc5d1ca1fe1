/*
 * Installs an APK: silently through RootInstallUtil where root is there, otherwise through the
 * system installer. A silent install that succeeds is announced with com.app.action.INSTALLED.
 */
package com.app.util.install;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.app.util.SimpleToast;

import java.io.File;

public class SilentInstallHelper {
    private static final SilentInstallHelper INSTANCE = new SilentInstallHelper();

    public static SilentInstallHelper get() {
        return INSTANCE;
    }

    public void install(final Activity activity, final File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            SimpleToast.get().show("安装包不存在");
            return;
        }
        // checkRoot runs su probes, so it is asked off the main thread (its answer is cached).
        new Thread(() -> {
            if (RootInstallUtil.checkRoot()) {
                SimpleToast.get().show("正在安装");
                RootInstallUtil.installAsync(apkFile, (success, message) -> {
                    if (success) {
                        activity.sendBroadcast(new Intent("com.app.action.INSTALLED").setPackage(activity.getPackageName()));
                    } else {
                        installBySystem(activity, apkFile);
                    }
                });
            } else {
                activity.runOnUiThread(() -> installBySystem(activity, apkFile));
            }
        }).start();
    }

    private void installBySystem(Activity activity, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
