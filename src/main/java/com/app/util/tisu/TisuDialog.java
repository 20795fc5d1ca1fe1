/*
 * Shows a dialog with a QR image, a title and subtitle, the user's ID and a cancel button, and
 * checks the acceleration status every three seconds while it is open. The main-thread handler
 * schedules pollTask. Each run does the network fetch on a new thread, then either posts
 * finish(false) or schedules the next run. The cancel button, the back key and an outside tap all
 * lead to finish(true). The consumed flag lets at most one of the two callbacks fire per dialog,
 * and any dismissal stops polling.
 */
package com.app.util.tisu;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.util.HawkConfig;
import com.app.util.SharedPreferencesUtils;
import com.tvzhushou.app.R;

import com.bumptech.glide.Glide;

/**
 * 提速下载弹窗：展示二维码 +「我的ID」+「取消」按钮。
 * 会轮询服务端提速状态，一旦扫码后台显示提速成功则自动关闭并回调 onAccelerated。
 * 外部只需调用 {@link #show}，不要手写任何轮询/状态逻辑。
 */
public class TisuDialog {

    public interface Callback {
        /** 用户取消弹窗 → 直接打开 */
        void onDirect();

        /** 轮询检测到提速成功 → 走提速流程 */
        void onAccelerated();
    }

    /** 轮询服务端提速状态的间隔 */
    private static final long POLL_INTERVAL = 3000L;

    private final Activity activity;
    private final Callback callback;
    /**
     * Bound to the main looper, so pollTask scheduling and finish run on the UI thread even when
     * posted from the worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Dialog dialog;
    private boolean consumed;   // 是否已回调过，防重复
    /**
     * Cleared by stopPoll. The worker thread checks it before re-posting, so a fetch still in
     * flight when the dialog closes does not schedule another run.
     */
    private boolean polling;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once polling has stopped, a callback has fired or the activity is
            // closing, so a run queued after dismissal makes no request.
            if (!polling || consumed || activity.isFinishing()) return;
            // fetchStatus blocks on a network call, so each tick starts its own thread off the
            // main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 拉取服务端提速状态：until 为绝对时间戳（秒），大于当前时间即说明已通过扫码提速
                    long until = TisuManager.fetchStatus(activity);
                    // Converted to seconds to match until; for example, 12,345 ms becomes 12.
                    long now = System.currentTimeMillis() / 1000;
                    // A failed fetch returns -1, which is never greater than now, so a failure
                    // leads to another try rather than closing the dialog.
                    if (until > now) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 已提速 → 自动关闭弹窗，走加速流程
                                finish(false);
                            }
                        });
                    } else if (polling && !consumed) {
                        // The next tick is armed only after the fetch returns, so ticks never
                        // overlap and the 3 s gap counts from the end of each fetch.
                        handler.postDelayed(pollTask, POLL_INTERVAL);
                    }
                }
            }, "tisu-poll").start();
        }
    };

    /**
     * Private, so instances come only from show, and each one serves a single dialog.
     */
    private TisuDialog(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** 弹出提速二维码弹窗；activity 已结束或 callback 为空时不弹。 */
    public static void show(Activity activity, Callback callback) {
        if (activity == null || activity.isFinishing() || callback == null) return;
        new TisuDialog(activity, callback).showDialog();
    }

    private void showDialog() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_tisu, null);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Cancelable, so the back key and outside taps reach the OnCancelListener set below.
        dialog.setCancelable(true);

        Window w = dialog.getWindow();
        if (w != null) {
            // Removes the default window background, so only the inflated layout is drawn.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = w.getAttributes();
            // 660 dp converted to pixels with rounding: at density 1.5 this is 990 + 0.5 = 990.5,
            // which truncates to 990.
            lp.width = (int) (660 * activity.getResources().getDisplayMetrics().density + 0.5f);
            w.setAttributes(lp);
        }

        TextView titleTv = view.findViewById(R.id.titleTextView);
        TextView subtitleTv = view.findViewById(R.id.subtitleTextView);
        ImageView qrCode = view.findViewById(R.id.qrCodeImageView);
        TextView qrHint = view.findViewById(R.id.qrHintTextView);
        TextView userIdTv = view.findViewById(R.id.userIdTextView);
        Button cancelBtn = view.findViewById(R.id.cancelButton);

        titleTv.setText(TisuManager.getTitle());
        subtitleTv.setText(TisuManager.getSubtitle());

        String qrUrl = TisuManager.getQrUrl();
        // With no cached QR URL, the image is hidden and the hint text takes its place.
        if (TextUtils.isEmpty(qrUrl)) {
            qrCode.setVisibility(View.GONE);
            qrHint.setVisibility(View.VISIBLE);
        } else {
            qrHint.setVisibility(View.GONE);
            Glide.with(activity).load(qrUrl).into(qrCode);
        }

        // Reads the same user-ID key that TisuManager uses to build the per-user status key.
        userIdTv.setText("我的ID：" + new SharedPreferencesUtils(activity).get(HawkConfig.KEY_USER_ID));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(true);
            }
        });
        // 返回键/点空白 即取消
        dialog.setOnCancelListener(di -> finish(true));
        // Every dismissal, including the one inside finish, stops polling. A dismissal from
        // elsewhere therefore stops polling without calling back.
        dialog.setOnDismissListener(di -> stopPoll());

        dialog.show();
        // Gives the cancel button initial focus, so key input lands on it.
        cancelBtn.requestFocus();
        // Started after show, so the first check comes 3 s after the dialog appears.
        startPoll();
    }

    private void startPoll() {
        polling = true;
        handler.postDelayed(pollTask, POLL_INTERVAL);
    }

    private void stopPoll() {
        polling = false;
        // Drops every pending message on this private handler: the queued pollTask and any
        // finish(false) already posted by a worker.
        handler.removeCallbacksAndMessages(null);
    }

    private void finish(boolean byUser) {
        // A worker can post a success after the user has cancelled. This flag lets only the first
        // path through.
        if (consumed) return;
        consumed = true;
        stopPoll();
        try {
            // The dismissal is wrapped so that a failure while tearing down the window does not
            // block the callback below.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Throwable ignore) {
        }
        // If the activity is closing, no callback is made, and consumed stays set.
        if (activity.isFinishing()) return;
        if (byUser) {
            callback.onDirect();  // 用户取消 → 走拉链直接打开
        } else {
            callback.onAccelerated();  // 扫码成功自动关闭 → 走加速状态
        }
    }
}
