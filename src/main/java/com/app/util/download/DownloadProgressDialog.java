/*
 * Shows a fixed-width modal dialog with an app's name, icon and download percentage. show builds
 * the dialog once and keeps its views in fields, which update and bindAppInfo write to later. If
 * show is called while the dialog is visible, it rebinds the app and reads the current progress
 * from AppDetailDownloadManager instead of rebuilding. The cancel button cancels the target's
 * download, closes the dialog and runs the cancel callback.
 */
package com.app.util.download;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.bean.App;
import com.tvzhushou.app.R;

import com.bumptech.glide.Glide;

/**
 * 百分比悬浮下载弹窗：展示文件信息与实时下载进度。
 * 一个实例可在多次显示之间复用。
 */
public class DownloadProgressDialog {

    private final Activity activity;
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView sizeText;
    private TextView statusText;
    private TextView appNameText;
    private ImageView appIcon;
    private Runnable onCanceled;
    private App target;

    public DownloadProgressDialog(Activity activity) {
        this.activity = activity;
    }

    /** 是否正在显示。 */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** 显示弹窗并关联目标应用与取消回调。 */
    public void show(App app, Runnable cancelable) {
        // The target and callback are stored before the finishing check, so they change even when
        // nothing is shown.
        this.target = app;
        this.onCanceled = cancelable;
        if (activity == null || activity.isFinishing()) return;
        if (dialog != null && dialog.isShowing()) {
            bindAppInfo(app);
            // On this path app must be non-null, because its download field is read.
            update(AppDetailDownloadManager.getInstance().downloadProgress(app.download));
            return;
        }
        Dialog d = new Dialog(activity, R.style.DialogStyle);
        d.setContentView(R.layout.dialog_download_progress);
        // Non-cancelable, so the back key and outside touches do not close it; only the cancel
        // button or dismiss do.
        d.setCancelable(false);

        progressBar = d.findViewById(R.id.dialogProgressBar);
        percentText = d.findViewById(R.id.dialogPercentText);
        sizeText = d.findViewById(R.id.dialogSizeText);
        statusText = d.findViewById(R.id.dialogStatusText);
        appNameText = d.findViewById(R.id.dialogAppName);
        appIcon = d.findViewById(R.id.dialogAppIcon);

        View cancelBtn = d.findViewById(R.id.dialogCancelButton);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(v -> {
                // Reads target at click time, so cancel acts on the app from the most recent show
                // call.
                App current = target;
                if (current != null) {
                    AppDetailDownloadManager.getInstance().cancel(current.download);
                }
                dismiss();
                // Reads the callback at click time too, so the one from the latest show call runs.
                if (onCanceled != null) onCanceled.run();
            });
        }

        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = w.getAttributes();
            // 固定宽度 600dp。
            float density = activity.getResources().getDisplayMetrics().density;
            // Converts 600 dp to pixels, rounding with +0.5; at density 2.0 this gives 1200 px.
            lp.width = (int) (600 * density + 0.5f);
            w.setAttributes(lp);
        }
        dialog = d;
        bindAppInfo(app);
        // Starts from 0% with the connecting status until the first update.
        showPreparing(app);
        d.show();
        // Focusing the cancel button makes key navigation start on it.
        if (cancelBtn != null) cancelBtn.requestFocus();
    }

    /**
     * 更新百分比（0~100）。同时刷新已下载大小前缀与状态文案。
     * 已关闭或未显示时安全忽略。
     */
    public void update(int percent) {
        if (!isShowing()) return;
        // Clamps the input, so -5 shows 0 and 150 shows 100.
        int pct = Math.max(0, Math.min(percent, 100));
        if (progressBar != null) progressBar.setProgress(pct);
        if (percentText != null) percentText.setText(pct + "%");
        if (sizeText != null) {
            String total = target != null && !TextUtils.isEmpty(target.size)
                    ? " · 文件 " + target.size : "";
            sizeText.setText("已下载 " + pct + "%" + total);
        }
        if (statusText != null) {
            // At 100% the status switches from downloading to verifying the package.
            String hint = pct >= 100 ? "正在校验安装包" : "正在下载";
            statusText.setText(hint);
        }
    }

    /** 关闭弹窗。安全可重复调用。 */
    public void dismiss() {
        // The field is cleared first, so isShowing turns false at once and a repeated call does
        // nothing; errors from dismiss are swallowed. The view fields stay set, and the next show
        // builds a new dialog.
        Dialog d = dialog;
        dialog = null;
        if (d != null) {
            try {
                d.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }

    private void bindAppInfo(App app) {
        if (appNameText != null) {
            String name = app != null && !TextUtils.isEmpty(app.name) ? app.name : "应用";
            appNameText.setText(name);
        }
        if (appIcon != null) {
            // The bundled app_icon is shown as placeholder, on error and for a null source;
            // without an icon value the same drawable is set directly.
            if (app != null && !TextUtils.isEmpty(app.icon)) {
                Glide.with(activity).load(app.icon)
                        .placeholder(R.drawable.app_icon)
                        .error(R.drawable.app_icon)
                        .fallback(R.drawable.app_icon)
                        .into(appIcon);
            } else {
                appIcon.setImageResource(R.drawable.app_icon);
            }
        }
    }

    private void showPreparing(App app) {
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        if (percentText != null) {
            percentText.setText("0%");
        }
        if (sizeText != null) {
            String total = app != null && !TextUtils.isEmpty(app.size) ? " · 文件 " + app.size : "";
            sizeText.setText("已下载 0%" + total);
        }
        if (statusText != null) {
            statusText.setText("正在连接线路");
        }
    }
}
