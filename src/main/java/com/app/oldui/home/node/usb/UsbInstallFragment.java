/*
 * Lists APK files found in the public and app-specific Download folders and on mounted or
 * removable volumes, and installs the one the user taps. A scan starts when the pager resumes the
 * page, when the refresh button is pressed, or half a second after a media mount or removal
 * broadcast. In each case it is skipped if the load controller reports a load in progress.
 * loadApkFiles scans on a background thread, reads each archive's label and icon, sorts by file
 * name, and hands the list to the adapter on the main thread. The broadcast receiver is registered
 * once the view is created and unregistered when the view is destroyed.
 */
package com.app.oldui.home.node.usb;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.base.DemandLoadViewPagerFragment;
import com.app.bean.ApkInfo;
import com.app.util.GridSpacingItemDecoration;
import com.app.util.install.SilentInstallHelper;
import com.app.util.load.ILoadController;
import com.app.util.load.TVLoadController;
import com.tvzhushou.app.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.tvzhushou.app.databinding.OldUsbInstallFragmentBinding;

/**
 * USB安装Fragment
 */
public class UsbInstallFragment extends DemandLoadViewPagerFragment {
    /**
     * Holds the root layout and its three required child views; set only after onDemandCreateView
     * has found all of them.
     */
    private OldUsbInstallFragmentBinding binding;
    private UsbInstallAdapter apkAdapter;
    /**
     * Created in initData with loadApkFiles as its load task; isLoading is checked before each
     * load() call.
     */
    private ILoadController loadController;

    /**
     * Keeps registration and unregistration paired; it becomes true only if registerReceiver
     * returned without throwing.
     */
    private boolean receiverRegistered = false;
    /**
     * Canonical path of primary external storage, worked out once per scan in loadApkFiles; the
     * scans leave it and links to it out.
     */
    private String primaryStoragePath = "";

    // 广播接收器，用于监听设备挂载和卸载事件
    private final BroadcastReceiver mediaMountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which matches none of the four actions and is
            // ignored.
            String action = intent != null ? intent.getAction() : null;
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
                    Intent.ACTION_MEDIA_REMOVED.equals(action) ||
                    Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action) ||
                    Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                // 重新扫描，延迟一点时间确保系统挂载完成
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A scan still in progress is not restarted, so several broadcasts fired
                        // by one mount do not start overlapping scans.
                        if (loadController != null && !loadController.isLoading()) {
                            loadController.load();
                        }
                    }
                }, 500);
            }
        }
    };

    @Override
    public View onDemandCreateView() {
        View rootView = getLayoutInflater().inflate(R.layout.old_usb_install_fragment, null, false);
        // 初始化ViewBinding
        int id = R.id.apkListView;
        // Views are bound by hand, and id tracks the view being looked up. If listLayout is
        // missing, id is already R.id.listLayout at the throw, so the message names that resource.
        RecyclerView apkListView = rootView.findViewById(R.id.apkListView);
        if (apkListView != null) {
            id = R.id.listLayout;
            FrameLayout listLayout = rootView.findViewById(R.id.listLayout);
            if (listLayout != null) {
                id = R.id.refreshBtn;
                TextView refreshBtn = rootView.findViewById(R.id.refreshBtn);
                if (refreshBtn != null) {
                    // The root is cast to LinearLayout, so the layout's top element must be one.
                    binding = new OldUsbInstallFragmentBinding((LinearLayout) rootView, apkListView, listLayout, refreshBtn);
                    return rootView;
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Adds each immediate subdirectory of the path as a candidate volume root. A path that is
     * missing or cannot be listed makes listFiles return null and adds nothing.
     */
    private void addChildren(Set<String> set, String str) {
        File[] listFiles = new File(str).listFiles();
        if (listFiles == null) {
            return;
        }
        for (File file : listFiles) {
            if (file.isDirectory()) {
                set.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * Each /proc/mounts line is device, mount point, filesystem type, options and so on. For
     * "/dev/sda1 /mnt/usb vfat rw 0 0" the split gives at least three fields, and /mnt/usb is
     * added because vfat is in the accepted list.
     */
    private void collectMountPoints(Set<String> set) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                String[] split = line.split("\\s+");
                if (split.length >= 3) {
                    String mountPoint = split[1];
                    String fsType = split[2];
                    if (("vfat".equals(fsType) || "exfat".equals(fsType) || "ntfs".equals(fsType) || "fuse".equals(fsType) || "sdcardfs".equals(fsType) || "texfat".equals(fsType)) && !TextUtils.isEmpty(mountPoint)) {
                        set.add(mountPoint);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds the display data for one archive and never returns null; flags value 1 is
     * PackageManager.GET_ACTIVITIES.
     */
    private ApkInfo getApkInfo(File file, Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 1);
            if (packageArchiveInfo != null) {
                ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
                // Pointing sourceDir and publicSourceDir at the archive lets getApplicationLabel
                // and getApplicationIcon load resources from the uninstalled file.
                applicationInfo.sourceDir = file.getAbsolutePath();
                applicationInfo.publicSourceDir = file.getAbsolutePath();
                return new ApkInfo(packageManager.getApplicationLabel(applicationInfo).toString(), file.getName(), applicationInfo.packageName, packageArchiveInfo.versionName, packageManager.getApplicationIcon(applicationInfo), file.getAbsolutePath(), file.length(), file.lastModified());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the archive cannot be parsed or a step above throws. The label becomes the
        // file name, package and version are empty, and the icon is the app's own icon, or the
        // system default if that fails to load.
        Drawable icon;
        try {
            icon = ContextCompat.getDrawable(context, R.drawable.app_icon);
        } catch (Exception e) {
            icon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        }
        return new ApkInfo(file.getName(), file.getName(), "", "", icon, file.getAbsolutePath(), file.length(), file.lastModified());
    }

    private void initData() {
        // The controller is given listLayout, the container around the grid, and loadApkFiles
        // later calls its showLoading, showEmpty and showSuccess.
        loadController = new TVLoadController(binding.listLayout);
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                loadApkFiles();
            }
        };
        loadController.setLoadTask(loadTask);
    }

    private void initView() {
        binding.apkListView.setHasFixedSize(true);
        binding.apkListView.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        // Uses five columns. The int cast happens before the division, so a 25.0px old_margin
        // gives 25 / 2 = 12px spacing.
        binding.apkListView.addItemDecoration(new GridSpacingItemDecoration(5,
                (int) getResources().getDimension(R.dimen.old_margin) / 2, false));
        apkAdapter = new UsbInstallAdapter();
        binding.apkListView.setAdapter(apkAdapter);
        apkAdapter.setOnItemClickListener(new com.chad.library.adapter.base.BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view, int position) {
                // position indexes the adapter's current data, which each completed scan replaces.
                ApkInfo apkInfo = apkAdapter.getData().get(position);
                installApk(apkInfo.getFilePath());
            }
        });
    }

    /**
     * Passes the chosen path and the hosting activity to the shared SilentInstallHelper instance.
     */
    private void installApk(String filePath) {
        androidx.fragment.app.FragmentActivity activity = requireActivity();
        File file = new File(filePath);
        SilentInstallHelper.get().install(activity, file);
    }

    private void loadApkFiles() {
        // showLoading runs on the calling thread before the worker starts.
        loadController.showLoading();
        // Captured on the calling thread before the worker starts, since requireActivity throws
        // once the fragment is detached.
        final Activity activity = requireActivity();
        new Thread() {
            public void run() {
                super.run();
                final ArrayList apkList = new ArrayList();
                // Download-folder results are added first, then volume results, and the lists are
                // not merged by path.
                primaryStoragePath = Environment.getExternalStorageDirectory() != null ? canonicalPath(Environment.getExternalStorageDirectory()) : "";
                List<ApkInfo> downloadedApks = scanDownloadedApks(activity);
                if (downloadedApks != null) {
                    apkList.addAll(downloadedApks);
                }
                List<ApkInfo> usbApks = scanUsbApks(activity);
                if (usbApks != null) {
                    apkList.addAll(usbApks);
                }
                Collections.sort(apkList, new Comparator<ApkInfo>() {
                    public int compare(ApkInfo apkInfo1, ApkInfo apkInfo2) {
                        // The sort is case-insensitive by file name, so "b.apk" sorts before
                        // "C.apk" whatever its source.
                        return apkInfo1.getFileName().compareToIgnoreCase(apkInfo2.getFileName());
                    }
                });
                // Results are applied on the main thread because views and the adapter may only be
                // touched there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (apkList.isEmpty()) {
                            loadController.showEmpty(null);
                        } else {
                            loadController.showSuccess(null);
                        }
                        apkAdapter.setNewData(apkList);
                    }
                });
            }
        }.start();
    }

    private void registerMediaReceiver() {
        if (receiverRegistered) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI of the volume, and a filter without a data scheme
        // would not match them.
        filter.addDataScheme("file");

        try {
            // The receiver is registered on the activity, not the fragment, so onDestroyView must
            // unregister it.
            requireActivity().registerReceiver(mediaMountReceiver, filter);
            receiverRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scanApkInDir(List<ApkInfo> list, File file, Context context) {
        scanApkInDir(list, file, context, 0);
    }

    /**
     * Level 0 is the root, and directories down to level 4 are listed. An APK in root/a/b/c/d is
     * found, but one in root/a/b/c/d/e is not, because level 5 returns at once.
     */
    private void scanApkInDir(List<ApkInfo> list, File file, Context context, int i) {
        if (i > 4) {
            return;
        }
        File[] listFiles = file.listFiles();
        if (listFiles == null) {
            return;
        }
        for (File file2 : listFiles) {
            if (file2.isDirectory()) {
                String name = file2.getName();
                // Skips system and trash folders. "Android" and ".Trash" must match exactly, while
                // LOST.DIR and System Volume Information match in any case.
                // A link to primary storage (such as /storage/self/primary) is skipped too, so a
                // volume root that holds one does not rescan shared storage.
                if (!"Android".equals(name) && !"LOST.DIR".equalsIgnoreCase(name) && !".Trash".equals(name) && !"System Volume Information".equalsIgnoreCase(name)
                        && !canonicalPath(file2).equals(primaryStoragePath)) {
                    scanApkInDir(list, file2, context, i + 1);
                }
            } else if (file2.getName().toLowerCase().endsWith(".apk")) {
                ApkInfo apkInfo = getApkInfo(file2, context);
                if (apkInfo != null) {
                    list.add(apkInfo);
                }
            }
        }
    }

    private List<ApkInfo> scanDownloadedApks(Context context) {
        ArrayList arrayList = new ArrayList();
        // Scans two roots: the shared public Downloads folder and this app's own external
        // Downloads folder. getExternalFilesDir can return null when storage is unavailable, and
        // the check below skips such a root.
        File[] fileArr = {Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)};
        for (int i = 0; i < 2; i++) {
            File file = fileArr[i];
            if (file != null && file.exists() && file.isDirectory()) {
                scanApkInDir(arrayList, file, context, 0);
            }
        }
        return arrayList;
    }

    /**
     * Candidate roots come from /proc/mounts plus the subdirectories of common mount parents. The
     * HashSet keeps one entry for a path found both ways.
     */
    private List<ApkInfo> scanUsbApks(Context context) {
        ArrayList arrayList = new ArrayList();
        HashSet<String> hashSet = new HashSet<>();

        collectMountPoints(hashSet);

        addChildren(hashSet, "/storage/");
        addChildren(hashSet, "/mnt/");
        addChildren(hashSet, "/mnt/usb_storage/");
        addChildren(hashSet, "/mnt/media_rw/");
        addChildren(hashSet, "/mnt/sdcard/");
        addChildren(hashSet, "/Removable/");

        // Primary external storage and the folders inside it are left out of the loop below,
        // compared by canonical path so that links to them (/mnt/sdcard/Download) count too, so
        // shared storage is not rescanned as a removable volume.
        // 尝试所有可能的挂载点
        for (String path : hashSet) {
            if (TextUtils.isEmpty(path)) continue;
            File file = new File(path);
            String canonical = canonicalPath(file);
            if (!primaryStoragePath.isEmpty() && (canonical.equals(primaryStoragePath) || canonical.startsWith(primaryStoragePath + "/"))) continue;

            // Roots that vanished or cannot be read are skipped before recursing.
            if (file.exists() && file.isDirectory() && file.canRead()) {
                scanApkInDir(arrayList, file, context, 0);
            }
        }
        return arrayList;
    }

    /** The path with links resolved, or the absolute path when that fails. */
    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (Exception e) {
            return file.getAbsolutePath();
        }
    }

    private void setupRefreshButton() {
        if (binding != null && binding.refreshBtn != null) {
            binding.refreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadController != null && !loadController.isLoading()) {
                        loadController.load();
                        // The toast appears only when a new scan is actually started.
                        Toast.makeText(requireContext(), "正在扫描U盘...", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * The flag is cleared even if unregisterReceiver throws, so a later registerMediaReceiver can
     * register again.
     */
    private void unregisterMediaReceiver() {
        if (!receiverRegistered) {
            return;
        }
        try {
            requireActivity().unregisterReceiver(mediaMountReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        receiverRegistered = false;
    }

    @Override
    public void onDemandViewCreated() {
        // The order is needed: initView creates the adapter and initData the controller. Both must
        // exist before the receiver or the refresh button can start a load that uses them.
        super.onDemandViewCreated();
        initView();
        initData();
        registerMediaReceiver();
        setupRefreshButton();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterMediaReceiver();
    }

    @Override
    public void onViewPagerFragmentResume() {
        super.onViewPagerFragmentResume();
        // Rescans each time the pager resumes this page unless a scan is still running; this
        // depends on initData having already created loadController.
        if (!loadController.isLoading()) {
            loadController.load();
        }
    }
}
