/*
 * Shows the device's storage (data partition) and memory use, each as a ring with its figures,
 * and below them the line optimizer's page (ClassifyFragment).
 */
package com.app.oldui.system;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.widget.TextView;

import com.app.base.activity.BaseActivity;
import com.app.oldui.home.node.classify.ClassifyFragment;
import com.tvzhushou.app.R;

public class SystemInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_activity_system_info);

        // Used space is the total minus the bytes available to apps on the data partition.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        show(R.id.storageProgressView, R.id.storageTextView, "存储",
                statFs.getTotalBytes(), statFs.getAvailableBytes());

        // getMemoryInfo fills memoryInfo in place; totalMem and availMem are in bytes.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        show(R.id.memoryProgressView, R.id.memoryTextView, "内存", memoryInfo.totalMem, memoryInfo.availMem);

        // When the activity is recreated, the fragment manager restores the ClassifyFragment it
        // already holds, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.classifyContainer, new ClassifyFragment()).commit();
        }
    }

    private void show(int progressId, int textId, String name, long total, long free) {
        DonutProgressView progressView = findViewById(progressId);
        // The float division keeps fractions, and a zero total shows 0 instead of dividing by
        // zero. For example, a total of 32 GB with 8 GB free gives 75.
        progressView.setPercent(total > 0 ? (total - free) * 100f / total : 0f);
        ((TextView) findViewById(textId)).setText(name + "：已用 " + Formatter.formatFileSize(this, total - free)
                + " / 共 " + Formatter.formatFileSize(this, total));
    }
}
