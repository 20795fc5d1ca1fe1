/*
 * Updates the app: asks the server's settings for the new APK (Ini.appUrl), downloads it into the
 * app's external files, showing how far it has come, then hands it to the installer.
 */
package com.app.oldui.update;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.app.base.MyApplication;
import com.app.base.activity.BaseActivity;
import com.app.bean.Ini;
import com.app.util.http.ApiUtils;
import com.app.util.install.SilentInstallHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

public class AppUpdateActivity extends BaseActivity {
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextSize(22);
        statusView.setText("正在获取新版本…");
        setContentView(statusView);
        // The server query and the download are network work, so they run on a worker thread and
        // never on the main thread.
        new Thread(this::download).start();
    }

    private void download() {
        try {
            Ini ini = ApiUtils.ini();
            // When there is no ini or its URL is empty, the screen stops with a message and
            // nothing is fetched.
            if (ini == null || TextUtils.isEmpty(ini.appUrl)) {
                show("没有可下载的新版本");
                return;
            }
            // The name is fixed, so each run overwrites the APK left by the previous one.
            File apk = new File(getExternalFilesDir(null), "update.apk");
            Request request = new Request.Builder().url(ini.appUrl).build();
            // Try-with-resources closes the response on every path, including the early return.
            try (Response response = MyApplication.getDownloadHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    show("下载失败：HTTP " + response.code());
                    return;
                }
                // contentLength is -1 when the server sends no length. In that case progress is
                // shown in KB instead of percent.
                long total = response.body().contentLength();
                long done = 0;
                byte[] buffer = new byte[64 * 1024];
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // For example, a 5 MB body with 2.5 MB read shows 50%. A status update is
                        // posted after every read of up to 64 KB.
                        show(total > 0 ? "正在下载 " + (done * 100 / total) + "%" : "正在下载 " + done / 1024 + " KB");
                    }
                }
            }
            // Reached only after the streams are closed, so the installer gets a complete file.
            show("下载完成，正在安装");
            runOnUiThread(() -> SilentInstallHelper.get().install(this, apk));
        } catch (Exception e) {
            // Any exception, from the settings request or from the download, ends here with its
            // message shown.
            show("下载失败：" + e.getMessage());
        }
    }

    /**
     * Called from the worker thread, so the text change is posted to the UI thread.
     */
    private void show(String text) {
        runOnUiThread(() -> statusView.setText(text));
    }
}
