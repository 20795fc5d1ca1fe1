/*
 * Lists the launchable, non-system apps installed on the device in a five-column grid, lets the
 * user open or uninstall one from a dialog, and shows the total and free space of the data
 * partition. onDemandCreateView builds the binding, then onDemandViewCreated sets up the grid,
 * fills the storage text and creates the load controller, in that order. Every
 * onViewPagerFragmentResume starts a load unless one is already running. The list is built on a
 * background thread and handed to the adapter on the main looper. A separate RxJava chain runs an
 * app's package name through GetApkSubscribe, blacklist, MD5 and upload stages and shows the share
 * code from the final response.
 */
package com.app.oldui.home.node.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.app.base.DemandLoadViewPagerFragment;
import com.app.bean.AppInfo;
import com.app.oldui.my.MyActivity;
import com.app.oldui.share.bean.ShareResponse;
import com.app.oldui.share.bean.ShareResponseData;
import com.app.oldui.share.subscribe.CheckBlacklistSubscribe;
import com.app.oldui.share.subscribe.CheckMd5Subscribe;
import com.app.oldui.share.subscribe.GetApkSubscribe;
import com.app.oldui.share.subscribe.UploadApkSubscribe;
import com.app.util.AppDialog;
import com.app.util.GridSpacingItemDecoration;
import com.app.util.SimpleToast;
import com.app.util.ToolUtils;
import com.app.util.load.ILoadController;
import com.app.util.load.TVLoadController;
import com.tvzhushou.app.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tvzhushou.app.databinding.OldMyAppFragmentBinding;

public class MyAppFragment extends DemandLoadViewPagerFragment {

    public MyAppFragment() {
    }

    public static final int DEFAULT_INDEX = 0;

    /**
     * Null until onDemandCreateView succeeds; holds the root plus the four views found there.
     */
    private OldMyAppFragmentBinding binding;
    private MyAppAdapter appsAdapter;
    private ILoadController loadController;

    /**
     * Runs on the worker thread started by loadInstallApps. An app is kept only if it has a launch
     * intent, carries neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP, and is not this app itself.
     * Order follows getInstalledApplications, and the caller does the sorting. When nothing
     * qualifies, an empty list is returned, never null.
     */
    private List<AppInfo> getInstallApps(Context context) {
        // 创建一个 List 对象用于存储安装的应用程序信息
        List<AppInfo> list = new ArrayList<>();
        // 获取 PackageManager 对象以获取已安装的应用程序信息
        PackageManager pm = context.getPackageManager();
        // 获取已安装的应用程序列表
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            Intent launchIntentForPackage = pm.getLaunchIntentForPackage(packageInfo.packageName);
            // 对于没有界面的应用直接过滤掉
            if (launchIntentForPackage == null) {
                continue;
            }
            //过滤系统应用
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || (packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                continue;
            }
            // 过滤当前应用程序
            if (!packageInfo.packageName.equals(context.getPackageName())) {
                // The icon is null when loading or scaling fails, and the entry is still added.
                Drawable icon = loadScaledIcon(context, packageInfo);
                // 获取应用程序信息并添加到列表中
                String appName = packageInfo.loadLabel(context.getPackageManager()).toString();
                String packageName = packageInfo.packageName;
                list.add(new AppInfo(appName,packageName,icon));
            }
        }
        return list;
    }

    @Override
    public View onDemandCreateView() {
        View view = getLayoutInflater().inflate(R.layout.old_my_app_fragment, null, false);
        // missingId advances just before each lookup, so the exception names the first absent
        // view. For example, if appListView is found but listLayout is absent, the message names
        // listLayout.
        int missingId = R.id.appListView;
        AppRecyclerView appListView = view.findViewById(R.id.appListView);
        if (appListView != null) {
            missingId = R.id.listLayout;
            FrameLayout listLayout = view.findViewById(R.id.listLayout);
            if (listLayout != null) {
                missingId = R.id.storageInfoLayout;
                LinearLayout storageInfoLayout = view.findViewById(R.id.storageInfoLayout);
                if (storageInfoLayout != null) {
                    missingId = R.id.storageInfoText;
                    TextView storageInfoText = view.findViewById(R.id.storageInfoText);
                    if (storageInfoText != null) {
                        // The layout's top element is cast to LinearLayout, so it must be one or a
                        // ClassCastException follows.
                        LinearLayout root = (LinearLayout) view;
                        binding = new OldMyAppFragmentBinding(root, appListView, listLayout, storageInfoLayout, storageInfoText);
                        return root;
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(missingId));
    }

    private void initView() {
        binding.appListView.setHasFixedSize(true);
        // The grid has 5 columns, and the decoration gets the same count with half of old_margin
        // as spacing, so the two numbers must change together.
        binding.appListView.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        binding.appListView.addItemDecoration(new GridSpacingItemDecoration(5, (int) getResources().getDimension(R.dimen.old_margin) / 2, false));

        appsAdapter = new MyAppAdapter();
        binding.appListView.setAdapter(appsAdapter);
        // Tap and long press both open the same options menu, and position indexes the adapter's
        // current data list.
        appsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                AppInfo appInfo = appsAdapter.getData().get(position);
                showAppOptionsMenu(appInfo);
            }
        });
        appsAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                AppInfo appInfo = appsAdapter.getData().get(position);
                showAppOptionsMenu(appInfo);
                // Returning true consumes the long press so no plain click follows from it.
                return true;
            }
        });
    }

    private void initData() {
        // The task handed over here is loadInstallApps, so load() in onViewPagerFragmentResume is
        // what fills the list.
        loadController = new TVLoadController(binding.listLayout);
        Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                loadInstallApps();
            }
        };

        loadController.setLoadTask(loadRunnable);
    }

    private void loadInstallApps() {
        loadController.showLoading();
        // The activity is captured on the main thread; requireActivity throws
        // IllegalStateException if the fragment is detached, so no worker starts then.
        Activity act = requireActivity();
        new Thread() {
            @Override
            public void run() {
                super.run();

                // PackageManager queries, icon scaling and sorting all run here, off the main
                // thread.
                final List<AppInfo> apps = getInstallApps(act);
                AppInfo.Sorter.sort(apps);

                Handler mainH = new Handler(Looper.getMainLooper());
                // State and adapter changes are posted to the main looper because views may only
                // be touched there. The adapter receives the list even when it is empty, which
                // replaces any earlier list.
                mainH.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apps.isEmpty()) {
                            loadController.showEmpty(null);
                        } else {
                            loadController.showSuccess(null);
                        }
                        appsAdapter.setNewData(apps);
                    }
                });
            }
        }.start();
    }

    /**
     * 加载应用图标并进行缩放
     *
     * @param context 上下文对象
     * @param appInfo 应用信息对象
     * @return 缩放后的应用图标
     */
    private Drawable loadScaledIcon(Context context, ApplicationInfo appInfo) {
        try {
            // 获取应用的原始图标
            Drawable icon = appInfo.loadIcon(context.getPackageManager());
            if (icon == null) {
                return null;
            }

            // 获取设置的图标大小（48dp）
            float iconSizeDp = 48; // 在这里设置需要的图标大小（dp）
            // The target edge is 48dp doubled, in pixels: at density 2.0 that is 48 × 2.0 × 2 =
            // 192 px.
            int iconSizePx = (int) (iconSizeDp * context.getResources().getDisplayMetrics().density * 2); // 将图标大小转换为实际像素尺寸

            // 获取原始图标的宽度和高度
            int width = icon.getIntrinsicWidth();
            int height = icon.getIntrinsicHeight();

            // 如果图标的实际尺寸已经小于等于设置的图标大小，直接返回原始图标
            if (width <= iconSizePx && height <= iconSizePx) {
                return icon;
            }

            // 创建一个与原始图标相同大小的 Bitmap 对象，并在其中绘制图标
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, width, height);
            icon.draw(canvas);

            // 调整 Bitmap 大小为设置的图标大小
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, iconSizePx, iconSizePx, true);

            // 释放中间的 Bitmap 对象
            bitmap.recycle();

            // 返回缩放后的图标
            return new BitmapDrawable(context.getResources(), scaledBitmap);
        } catch (Throwable throwable) {
            // 加载图标失败时不显示图标
            return null;
        }
    }

    /**
     * 应用操作弹窗
     */
    private void showAppOptionsMenu(AppInfo appInfo) {
        // Index 0 opens the app, index 1 uninstalls it and index 2 shares it. handleOptionClick
        // branches on these indices, so any reordering of the array must be mirrored there.
        AppDialog.list(getActivity(), appInfo.getName(), new String[]{"打开应用", "卸载应用", "分享应用"}, -1,
                (dialog, position) -> handleOptionClick(appInfo, position));
    }

    private void handleOptionClick(AppInfo appInfo, int position) {
        // Any position other than 0, 1 or 2 does nothing.
        if (position == 0) {
            try {
                // Launch failures are only logged, so the user gets no message when the app cannot
                // be opened.
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(appInfo.getPack());
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (position == 1) {
            // ACTION_DELETE with a package: URI hands removal to the system uninstaller. The list
            // is not refreshed here, only by the next load.
            Uri uri = Uri.parse("package:" + appInfo.getPack());
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Throwable tx) {
                tx.printStackTrace();
            }
        } else if (position == 2) {
            shareApp(appInfo);
        }
    }

    private void updateStorageInfo() {
        // The refresh is skipped before the view exists or once the fragment is detached.
        if (binding != null && getActivity() != null) {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());

            long blockSize;
            long totalBlocks;
            long availableBlocks;

            // API 18 added the long getters, and older releases use the int ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
                availableBlocks = stat.getAvailableBlocks();
            }

            // Example: 7,864,320 blocks of 4096 bytes give 32,212,254,720 bytes. Divided by 1024³
            // = 1,073,741,824, that shows as 30.0GB.
            long totalBytes = totalBlocks * blockSize;
            long availableBytes = availableBlocks * blockSize;

            double totalGB = (double) totalBytes / (1024 * 1024 * 1024);
            double availableGB = (double) availableBytes / (1024 * 1024 * 1024);

            // The string is formatted with the default locale, so the decimal separator follows
            // the device settings.
            String storageInfo = String.format("总空间: %.1fGB / 可用: %.1fGB", totalGB, availableGB);

            binding.storageInfoText.setText(storageInfo);
        }
    }

    private void shareApp(AppInfo appInfo) {
        AppDialog.confirm(getActivity(), "分享确认", "确定分享 " + appInfo.getName() + " 吗？", "确定", (dialog, which) -> {
            uploadAndShare(appInfo);
        });
    }

    private void uploadAndShare(AppInfo appInfo) {
        // If the user is not logged in, MyActivity opens with needLogin=true and nothing is
        // uploaded.
        if (!ToolUtils.isLogin(getActivity())) {
            Intent intent = new Intent(getActivity(), MyActivity.class);
            intent.putExtra("needLogin", true);
            startActivity(intent);
            return;
        }

        // The dialog cannot be cancelled and stays until onError or onComplete dismisses it.
        AppDialog.Loading loading = new AppDialog.Loading(getActivity());
        loading.setCancelable(false);
        loading.setMessage("上传中....");
        loading.show();
        // concatMap runs each stage on an item only after the previous stage emits it, keeping the
        // stages in order. An error in any stage ends the chain and reaches onError. Each stage
        // subscribes on the io scheduler and delivers on the main thread, so the observer can
        // touch dialogs.
        Observable
                .create(new GetApkSubscribe(getActivity(), appInfo.getPack()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(MyAppFragment::checkBlacklistSource)
                .concatMap(MyAppFragment::checkMd5Source)
                .concatMap(MyAppFragment::uploadSource)
                .subscribe(new Observer<ShareResponseData>() {
                    // Keeps the last emitted item so onComplete can read the share response from
                    // it.
                    private ShareResponseData responseData;

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull ShareResponseData responseData) {
                        this.responseData = responseData;
                        if (loading.isShowing()) {
                            // progress is treated as a 0–1 fraction: 0.456 shows 45%, while 1.0
                            // would give 100 and is held at 99 until completion.
                            int per = (int) (100 * this.responseData.progress);
                            // 上传未结束前最多显示 99%
                            if (per >= 100) {
                                per = 99;
                            }
                            loading.setMessage("上传中...." + per + "%");
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (loading.isShowing()) {
                            loading.dismiss();
                        }
                        // Falls back to a generic network message when the error carries none.
                        String msg = e.getMessage();
                        if (msg == null) {
                            msg = "网络异常，请稍后重试";
                        }
                        SimpleToast.get().show(msg);
                    }

                    @Override
                    public void onComplete() {
                        if (loading.isShowing()) {
                            loading.dismiss();
                        }
                        // Success depends only on a non-null password in the last item's response.
                        // A stream that completes with no items, or with no response, shows the
                        // failure toast instead.
                        String password = null;
                        if (responseData != null) {
                            ShareResponse response = responseData.response;
                            if (response != null) {
                                password = response.password;
                            }
                        }
                        if (password != null) {
                            // The dialog is made non-cancelable so the code stays on screen until
                            // the user confirms.
                            Dialog dialog = AppDialog.tip(getActivity(), "分享成功", "分享码为：" + password, "确定", null);
                            if (dialog != null) {
                                dialog.setCancelable(false);
                            }
                        } else {
                            SimpleToast.get().show("分享失败，请稍后重试");
                        }
                    }
                });
    }

    public static ObservableSource<ShareResponseData> checkBlacklistSource(ShareResponseData data) {
        // Wraps CheckBlacklistSubscribe as one stage, subscribing on io and delivering on the main
        // thread like the other stage builders.
        return Observable.create(new CheckBlacklistSubscribe(data))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static ObservableSource<ShareResponseData> checkMd5Source(ShareResponseData data) {
        return Observable.create(new CheckMd5Subscribe(data))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 已有分享结果时跳过上传
     */
    public static ObservableSource<ShareResponseData> uploadSource(final ShareResponseData data) {
        // A non-null response means a share result already exists. In that case the item passes
        // through unchanged and UploadApkSubscribe is never created.
        Observable<ShareResponseData> observable = data.response != null ? Observable.just(data) : Observable.create(new UploadApkSubscribe(data));
        return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void onDemandViewCreated() {
        super.onDemandViewCreated();

        // Order matters here. initView creates the adapter that loadInstallApps fills, and
        // initData creates loadController, which onViewPagerFragmentResume uses.
        initView();
        updateStorageInfo();
        initData();
    }

    @Override
    public void onViewPagerFragmentResume() {
        super.onViewPagerFragmentResume();
        // loadController is used without a null check, so this relies on onDemandViewCreated
        // having run first. Skipping while a load runs keeps two workers from posting to the
        // adapter, and the storage text is refreshed on every resume.
        if (!loadController.isLoading()) {
            loadController.load();
        }
        updateStorageInfo();
    }
}
