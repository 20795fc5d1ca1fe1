/*
 * Builds its view on demand and shows the optimizer's status text. The reoptimize button starts a
 * forced optimization unless one is running. It then restarts a main-thread poller that refreshes
 * the text once per second. The clear-cache button clears and refreshes at once. The poller is
 * removed when the view is destroyed.
 */
package com.app.oldui.home.node.classify;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.base.DemandLoadViewPagerFragment;
import com.app.oldui.support.CfIpOptimizer;
import com.app.util.SimpleToast;
import com.tvzhushou.app.R;

/**
 * 展示 IP 优化状态，提供重新优化及清除缓存入口
 */
public class ClassifyFragment extends DemandLoadViewPagerFragment {

    private View contentView;
    private TextView tvStatus;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Milliseconds the poller has run; reset when polling ends and when reoptimize posts it anew.
    // After 60 runs it reaches 60000 and the loop stops even if optimizing continues.
    private int elapsed = 0;
    // Polls the optimizer status every second while optimizing, for at most 60 seconds
    private final Runnable statusPoller = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
            elapsed += 1000;
            if (CfIpOptimizer.get().isOptimizing() && elapsed < 60_000) {
                mainHandler.postDelayed(this, 1000);
            } else {
                elapsed = 0;
                // One last refresh after the loop ends shows the final status.
                refreshStatus();
            }
        }
    };

    private void refreshStatus() {
        // tvStatus stays null until onDemandViewCreated finds it, so early calls do nothing.
        if (tvStatus != null) {
            tvStatus.setText(CfIpOptimizer.get().getStatusText());
        }
    }

    @Override
    public View onDemandCreateView() {
        contentView = getLayoutInflater().inflate(R.layout.old_classify, null);
        return contentView;
    }

    @Override
    public void onDemandViewCreated() {
        super.onDemandViewCreated();
        // A null view means onDemandCreateView has not produced one, so there is nothing to bind.
        if (contentView == null) return;

        tvStatus = contentView.findViewById(R.id.tvStatus);
        Button btnReOptimize = contentView.findViewById(R.id.btnReOptimize);
        Button btnClearCache = contentView.findViewById(R.id.btnClearCache);

        refreshStatus();

        btnReOptimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CfIpOptimizer.get().isOptimizing()) {
                    SimpleToast.get().show("正在优化中，请稍候…");
                    return;
                }
                SimpleToast.get().show("正在重新优化下载线路…");
                CfIpOptimizer.get().forceOptimize();
                // Removing before posting keeps a single poller queued when the button is pressed
                // again.
                mainHandler.removeCallbacks(statusPoller);
                elapsed = 0;
                mainHandler.post(statusPoller);
            }
        });

        btnClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CfIpOptimizer.get().clearCache();
                refreshStatus();
                SimpleToast.get().show("缓存已清除");
            }
        });

        // Gives the reoptimize button initial focus so it is the first control reached.
        btnReOptimize.requestFocus();
    }

    @Override
    public void onDestroyView() {
        // Stops the poller before the view goes away.
        mainHandler.removeCallbacks(statusPoller);
        super.onDestroyView();
    }
}
