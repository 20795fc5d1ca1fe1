/*
 * The remote push tab. While shown it holds a push session on the server: it shows the session's
 * push code and address (with the session's title, subtitle and image), sends a heartbeat every
 * few seconds, and downloads, checks and installs each pending task that the heartbeat returns,
 * reporting its progress and result. When left it stops the heartbeat and closes the session.
 * RemotePushApi blocks, so all its calls run on one worker thread.
 *
 * Task status sent back: 1 downloading, 2 installed (handed to the installer), 3 failed.
 */
package com.app.oldui.home.node.remote;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.base.DemandLoadViewPagerFragment;
import com.app.base.MyApplication;
import com.app.oldui.support.RemotePushApi;
import com.app.util.MD5;
import com.app.util.install.SilentInstallHelper;
import com.bumptech.glide.Glide;
import com.tvzhushou.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

public class RemotePushFragment extends DemandLoadViewPagerFragment {

    /**
     * The gap between heartbeats, and also the delay before the first one after a session opens.
     */
    private static final long HEARTBEAT_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so session, heartbeat, task and close calls run one after another in queue
     * order; handledTasks is only touched from this thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the ids of tasks already started. It is never cleared, so a task the heartbeat returns
     * again is skipped for the rest of this fragment's life.
     */
    private final Set<Integer> handledTasks = new HashSet<>();
    private View rootView;
    private String pushCode;
    /**
     * True between this page's pager resume and pause. While it is false, heartbeats stop and a
     * late session result is dropped.
     */
    private boolean shown;

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (!shown || pushCode == null) return;
            // The code is captured here because stopSession may null the field before the queued
            // heartbeat runs.
            final String code = pushCode;
            worker.execute(() -> {
                RemotePushApi.HeartbeatResult result = RemotePushApi.heartbeat(code);
                if (result.code == 0 && result.data != null && result.data.pending_tasks != null) {
                    for (RemotePushApi.PushTask task : result.data.pending_tasks) {
                        // add returns false for an id already in the set, so each task runs once.
                        // Tasks run inline on the worker, so later heartbeats wait until the
                        // download ends.
                        if (handledTasks.add(task.id)) runTask(task);
                    }
                }
            });
            // Reposts itself every HEARTBEAT_MS while the page is shown with a session;
            // stopSession removes the pending post.
            handler.postDelayed(this, HEARTBEAT_MS);
        }
    };

    @Override
    public View onDemandCreateView() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.old_remote_push_fragment, null, false);
        return rootView;
    }

    @Override
    public void onViewPagerFragmentResume() {
        shown = true;
        setText(R.id.statusTextView, "正在创建推送会话…");
        @SuppressLint("HardwareIds")
        final String deviceId = Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        worker.execute(() -> {
            final RemotePushApi.PushSession session = RemotePushApi.createSession(
                    deviceId == null ? "" : deviceId, Build.BRAND + " " + Build.DEVICE, Build.MODEL);
            handler.post(() -> showSession(session));
        });
    }

    private void showSession(RemotePushApi.PushSession session) {
        // By the time the session arrives, the page may have been left or its view may not be
        // built yet.
        if (!shown || rootView == null) return;
        if (session.code != 0 || session.data == null) {
            setText(R.id.statusTextView, "推送服务连接失败：" + session.msg);
            return;
        }
        pushCode = session.data.push_code;
        setText(R.id.pushCodeTextView, pushCode);
        setText(R.id.pushUrlTextView, session.data.push_url);
        setText(R.id.statusTextView, "等待推送…");
        RemotePushApi.DialogConfig config = session.data.dialog_config;
        if (config != null) {
            setText(R.id.titleTextView, config.title);
            setText(R.id.subtitleTextView, config.subtitle);
            ImageView imageView = rootView.findViewById(R.id.imageView);
            if (config.image_enabled == 1 && !TextUtils.isEmpty(config.image_url)) {
                imageView.setVisibility(View.VISIBLE);
                Glide.with(this).load(config.image_url).into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
        handler.postDelayed(heartbeatRunnable, HEARTBEAT_MS);
    }

    /** Runs on the worker thread. */
    private void runTask(RemotePushApi.PushTask task) {
        post("正在下载 " + task.app_name);
        RemotePushApi.updateTaskStatus(task.id, 1, 0, "");
        // Each task writes to its own file, named by task id, in the app's external cache
        // directory.
        File apk = new File(requireContext().getExternalCacheDir(), "push_" + task.id + ".apk");
        Request request = new Request.Builder().url(task.download_url).build();
        try (Response response = MyApplication.getDownloadHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            long total = response.body().contentLength();
            int reported = 0;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Percent of contentLength. When the length is unknown (not positive),
                    // progress stays 0 and no mid-download report is sent.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    // Reports only after a rise of at least ten points. For 1,000,000 bytes with
                    // full 64 KiB reads, the first read gives 6 (no report) and the second gives
                    // 13 (reported); the next report then waits for 23 or more.
                    if (progress >= reported + 10) {
                        reported = progress;
                        RemotePushApi.updateTaskStatus(task.id, 1, progress, "");
                    }
                }
            }
            // The checksum is compared case-insensitively, and only when the task supplies one.
            if (!TextUtils.isEmpty(task.md5) && !task.md5.equalsIgnoreCase(MD5.getFileMd5(apk))) {
                throw new IllegalStateException("MD5校验失败");
            }
            // The install runs on the main thread and is skipped when the fragment has no
            // activity. Status 2 is sent right after posting it.
            handler.post(() -> {
                if (getActivity() != null) SilentInstallHelper.get().install(getActivity(), apk);
            });
            RemotePushApi.updateTaskStatus(task.id, 2, 100, "");
            post(task.app_name + " 已推送安装");
        } catch (Exception e) {
            // Any exception from the download or the check lands here; String.valueOf turns a
            // missing message into the text null.
            RemotePushApi.updateTaskStatus(task.id, 3, 0, String.valueOf(e.getMessage()));
            post(task.app_name + " 推送失败：" + e.getMessage());
        }
    }

    private void post(String status) {
        // Status text from the worker thread is posted to the main thread before it touches the
        // view.
        handler.post(() -> setText(R.id.statusTextView, status));
    }

    private void setText(int id, String text) {
        // Does nothing until the on-demand view exists.
        if (rootView != null) ((TextView) rootView.findViewById(id)).setText(text);
    }

    @Override
    public void onViewPagerFragmentPause() {
        shown = false;
        stopSession();
    }

    @Override
    public void onDestroy() {
        // Closing the session is queued before shutdown, which still runs tasks already queued but
        // refuses new ones.
        stopSession();
        worker.shutdown();
        super.onDestroy();
    }

    private void stopSession() {
        handler.removeCallbacks(heartbeatRunnable);
        final String code = pushCode;
        pushCode = null;
        // Nothing is queued once the worker is shut down, since execute would then reject the
        // task.
        if (code != null && !worker.isShutdown()) {
            worker.execute(() -> RemotePushApi.closeSession(code));
        }
    }
}
