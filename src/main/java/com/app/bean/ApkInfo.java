/*
 * An APK file found on a volume: the app's label, the file's name and path, the package and
 * version it holds, its icon, size and modification time.
 */
package com.app.bean;

import android.graphics.drawable.Drawable;

public class ApkInfo {
    private final String appName;
    private final String fileName;
    private final String packageName;
    private final String versionName;
    private final Drawable icon;
    private final String filePath;
    private final long size;
    private final long lastModified;

    public ApkInfo(String appName, String fileName, String packageName, String versionName,
                   Drawable icon, String filePath, long size, long lastModified) {
        this.appName = appName;
        this.fileName = fileName;
        this.packageName = packageName;
        this.versionName = versionName;
        this.icon = icon;
        this.filePath = filePath;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getAppName() {
        return appName;
    }

    public String getFileName() {
        return fileName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getFilePath() {
        return filePath;
    }
}
