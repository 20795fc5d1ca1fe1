/*
 * Shows one app's details and runs its download, install, open, uninstall and package-delete
 * actions. The app record comes from a list cache when possible, otherwise from a background
 * request. An install click goes through verifyInstall, which either trusts a cached VIP check or
 * runs a verification request, and then through handleInstallButtonClick, which installs, cancels
 * or starts a download through the download manager singleton. Download progress and results come
 * back through one shared listener, and onInstallButtonTextChange is the one place that derives
 * the buttons' text and visibility from isVerifying and the manager's state. A login started for
 * result picks the download back up when it returns.
 */
package com.app.oldui.detail;

import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.base.MyApplication;
import com.app.bean.App;
import com.app.oldui.my.MyActivity;
import com.app.oldui.my.node.renew.RenewVipActivity;
import com.app.util.AndroidCompatUtil;
import com.app.util.AppFeedbackDialog;
import com.app.util.SimpleToast;
import com.app.util.ToolUtils;
import com.app.util.TvScreenAdapter;
import com.app.util.cache.AppListCache;
import com.app.util.download.AppDetailDownloadManager;
import com.app.util.download.DownloadProgressDialog;
import com.app.util.immersive.ImmersiveWindow;
import com.app.util.install.SilentInstallHelper;
import com.app.util.load.ILoadController;
import com.app.util.load.TVLoadController;
import com.app.util.tisu.TisuDialog;
import com.app.util.tisu.TisuManager;
import com.tvzhushou.app.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.tvzhushou.app.databinding.OldActivityAppDetailBinding;

public class AppDetailActivity extends AppCompatActivity {
    private OldActivityAppDetailBinding binding;
    /**
     * Read from the "id" intent extra, 0 when absent; used with the cache_key extra to find the
     * app in the list cache.
     */
    private int id;
    /**
     * Null until loadDetail finds a record; the refresh, dialog and download methods return early
     * while it is null.
     */
    private App app;
    private ILoadController loadController;
    private PicsAdapter picsAdapter;
    private DownloadProgressDialog downloadDialog;
    /**
     * True while the verification request runs; it blocks a second verifyInstall and makes the
     * button show the verifying state instead of any download state.
     */
    private boolean isVerifying = false;
    /**
     * Set when intercept sends the user to log in; onActivityResult clears it on any result with
     * request code 1.
     */
    private boolean needDownloadAfterLogin = false;

    /**
     * The same listener is passed to every start call and reattached in onInstallButtonTextChange,
     * so one download reports to this activity however it was started.
     */
    private AppDetailDownloadManager.OnListener onListener = new AppDetailDownloadManager.OnListener() {
        @Override
        public void onError(String message) {
            dismissDownloadDialog();
            SimpleToast.get().show("下载失败：" + message);
            onInstallButtonTextChange();
        }

        @Override
        public void onProgressChange(int progress) {
            updateDownloadDialog(progress);
            onInstallButtonTextChange();
        }

        @Override
        public void onSuccess(String md5) {
            dismissDownloadDialog();
            onInstallButtonTextChange();
            // The dialog is dismissed and the buttons refreshed first, so the screen already shows
            // the downloaded state when the installer takes over.
            installApk();
        }
    };

    /**
     * Tracks registration so onResume never registers twice and onPause never unregisters a
     * receiver that is not registered.
     */
    private boolean installReceiverRegistered = false;
    private final BroadcastReceiver installDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only refreshes the buttons; the manager's isInstalled check then decides whether
            // Open and Uninstall appear.
            onInstallButtonTextChange();
        }
    };

    /**
     * Request code 1 is used both for the login screen and for the uninstall intent. Only an OK
     * result with a pending login download retries verification. Every other code-1 result,
     * including a returning uninstall, clears both flags and recomputes the buttons.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && needDownloadAfterLogin) {
                needDownloadAfterLogin = false;
                SimpleToast.get().show("登录成功，正在为您下载...");
                // The retry is posted on the root view, so it runs on the main thread 500 ms after
                // the result instead of inside the callback.
                binding.getRoot().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verifyInstall();
                    }
                }, 500);
            } else {
                needDownloadAfterLogin = false;
                isVerifying = false;
                onInstallButtonTextChange();
            }
        }
    }

    /**
     * initView must run before initData: a cache hit in loadDetail fills the views at once, and
     * onAppChange uses picsAdapter, which initView creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TvScreenAdapter.adaptLegacy(this);
        View root = getLayoutInflater().inflate(R.layout.old_activity_app_detail, null, false);
        // Holds the id currently being looked up, so after a break it names the first view the
        // layout lacks.
        int missingId;
        // Bind every required view; the first one not found is reported below
        missing:
        {
            missingId = R.id.androidTextView;
            TextView androidTextView = root.findViewById(missingId);
            if (androidTextView == null) break missing;
            missingId = R.id.appFeedbackButton;
            Button appFeedbackButton = root.findViewById(missingId);
            if (appFeedbackButton == null) break missing;
            missingId = R.id.appImageView;
            ImageView appImageView = root.findViewById(missingId);
            if (appImageView == null) break missing;
            missingId = R.id.backImageView;
            ImageView backImageView = root.findViewById(missingId);
            if (backImageView == null) break missing;
            missingId = R.id.categoryTextView;
            TextView categoryTextView = root.findViewById(missingId);
            if (categoryTextView == null) break missing;
            missingId = R.id.contentLayout;
            FrameLayout contentLayout = root.findViewById(missingId);
            if (contentLayout == null) break missing;
            missingId = R.id.deleteButton;
            Button deleteButton = root.findViewById(missingId);
            if (deleteButton == null) break missing;
            missingId = R.id.detailTextView;
            TextView detailTextView = root.findViewById(missingId);
            if (detailTextView == null) break missing;
            missingId = R.id.installButton;
            Button installButton = root.findViewById(missingId);
            if (installButton == null) break missing;
            missingId = R.id.nameTextView;
            TextView nameTextView = root.findViewById(missingId);
            if (nameTextView == null) break missing;
            missingId = R.id.openButton;
            Button openButton = root.findViewById(missingId);
            if (openButton == null) break missing;
            missingId = R.id.picListView;
            RecyclerView picListView = root.findViewById(missingId);
            if (picListView == null) break missing;
            missingId = R.id.ratingTextView;
            TextView ratingTextView = root.findViewById(missingId);
            if (ratingTextView == null) break missing;
            missingId = R.id.sizeTextView;
            TextView sizeTextView = root.findViewById(missingId);
            if (sizeTextView == null) break missing;
            missingId = R.id.uninstallButton;
            Button uninstallButton = root.findViewById(missingId);
            if (uninstallButton == null) break missing;
            missingId = R.id.versionTextView;
            TextView versionTextView = root.findViewById(missingId);
            if (versionTextView == null) break missing;

            // The cast assumes the layout's root is a LinearLayout; any other root type throws
            // ClassCastException here.
            LinearLayout rootLayout = (LinearLayout) root;
            binding = new OldActivityAppDetailBinding(rootLayout, androidTextView, appFeedbackButton, appImageView,
                    backImageView, categoryTextView, contentLayout, deleteButton, detailTextView, installButton,
                    nameTextView, openButton, picListView, ratingTextView, sizeTextView, uninstallButton,
                    versionTextView);
            setContentView(rootLayout);
            initView();
            initData();
            MyApplication.prewarmDownloadConnection();
            return;
        }
        // Reached only through break missing. getResourceName turns the numeric id into its
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
    }

    /**
     * Refuses while a download is running. A missing file gives a toast and a refresh so a stale
     * Delete button disappears. Otherwise it reports the result of delete, and the refresh hides
     * Delete once isDownloaded turns false.
     */
    private void deleteDownloadedPackage() {
        if (app == null) return;
        AppDetailDownloadManager manager = AppDetailDownloadManager.getInstance();
        if (manager.isDownloading(app.download)) {
            SimpleToast.get().show("正在下载，无法删除");
            return;
        }
        File apkFile = new File(manager.getApkFilePath(app.download));
        if (!apkFile.exists()) {
            SimpleToast.get().show("安装包不存在");
            onInstallButtonTextChange();
            return;
        }
        boolean ok = apkFile.delete();
        SimpleToast.get().show(ok ? "安装包已删除" : "删除失败，请重试");
        onInstallButtonTextChange();
    }

    /**
     * Silent variant used by tryDeletePackage: no toast, no download check, and the result of
     * delete is ignored.
     */
    private void deletePackage() {
        File apkFile = new File(AppDetailDownloadManager.getInstance().getApkFilePath(app.download));
        if (apkFile.exists()) {
            apkFile.delete();
        }
    }

    private void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
    }

    /**
     * direct picks startDirect over start; both report through onListener. The dialog is shown and
     * the buttons refreshed right after starting, so the progress text appears before the first
     * callback.
     */
    private void doDownload(boolean direct) {
        if (app == null || isFinishing()) return;
        AppDetailDownloadManager manager = AppDetailDownloadManager.getInstance();
        if (direct) {
            manager.startDirect(app.download, app.md5, onListener);
        } else {
            manager.start(app.download, app.md5, onListener);
        }
        showDownloadDialog();
        onInstallButtonTextChange();
    }

    /**
     * The order of checks decides the outcome. An unsupported Android requirement blocks even an
     * already downloaded package. A finished download installs. A click during a download cancels
     * it. An empty download URL stops before the gate check. Only a supported app with a URL and
     * no local file reaches the network gate.
     */
    private void handleInstallButtonClick() {
        AppDetailDownloadManager manager = AppDetailDownloadManager.getInstance();
        if (AndroidCompatUtil.isUnsupported(app.android)) {
            dismissDownloadDialog();
            showUnsupportedToast();
            return;
        }
        if (manager.isDownloaded(app.download)) {
            dismissDownloadDialog();
            installApk();
            return;
        }
        if (manager.isDownloading(app.download)) {
            dismissDownloadDialog();
            manager.cancel(app.download);
            onInstallButtonTextChange();
            return;
        }
        if (TextUtils.isEmpty(app.download)) {
            dismissDownloadDialog();
            SimpleToast.get().show("下载失败，请联系管理员进行处理");
            return;
        }

        // The callback may arrive after the activity has finished, so it checks again before
        // touching the UI. When verification is needed, the dialog's two choices map to start
        // (onAccelerated) and startDirect (onDirect).
        TisuManager.checkGate(this, new TisuManager.GateCallback() {
            @Override
            public void onResult(boolean needVerify) {
                if (isFinishing()) return;
                if (app == null) return;
                if (needVerify) {
                    dismissDownloadDialog();
                    TisuDialog.show(AppDetailActivity.this, new TisuDialog.Callback() {
                        @Override
                        public void onAccelerated() {
                            doDownload(false);
                        }

                        @Override
                        public void onDirect() {
                            doDownload(true);
                        }
                    });
                } else {
                    doDownload(false);
                }
            }
        });
    }

    private void immersiveWindow() {
        new ImmersiveWindow(getWindow()).applyStatusPadding(false).applyNavPadding(false).apply();
    }

    /**
     * The task is stored in loadController so it can run loadDetail again later, and it is run
     * once right away for the first load.
     */
    private void initData() {
        id = getIntent().getIntExtra("id", 0);
        loadController = new TVLoadController(binding.contentLayout);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                loadDetail();
            }
        };
        loadController.setLoadTask(task);
        task.run();
    }

    private void initView() {
        binding.backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Gives the screen a starting focus target for key navigation.
        binding.backImageView.requestFocus();

        binding.installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyInstall();
            }
        });

        // horizontal list
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        binding.picListView.setLayoutManager(layoutManager);
        // The first item gets a left margin and every item a right margin. For margin m and three
        // items that is m before the first, m between items and m after the last.
        binding.picListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = (int) getResources().getDimension(R.dimen.old_margin);
                }
                outRect.right = (int) getResources().getDimension(R.dimen.old_margin);
            }
        });
        picsAdapter = new PicsAdapter();
        binding.picListView.setAdapter(picsAdapter);

        binding.uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Builds an ACTION_DELETE intent for the package named by app.only. Started
                    // with code 1, so its result goes through onActivityResult, which refreshes
                    // the buttons. An exception only shows a toast with its message.
                    Uri packageUri = Uri.parse("package:" + app.only);
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                    startActivityForResult(uninstallIntent, 1);
                } catch (Exception e) {
                    SimpleToast.get().show("卸载失败: " + e.getMessage());
                }
            }
        });

        binding.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity; then the click does nothing.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app.only);
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            }
        });

        binding.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDownloadedPackage();
            }
        });

        binding.appFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app != null) {
                    AppFeedbackDialog.show(AppDetailActivity.this, app);
                }
            }
        });
    }

    /**
     * Hands the file at the manager's path for app.download to SilentInstallHelper; it needs app
     * to be set.
     */
    private void installApk() {
        AppDetailDownloadManager manager = AppDetailDownloadManager.getInstance();
        String filePath = manager.getApkFilePath(app.download);
        File apkFile = new File(filePath);
        SilentInstallHelper.get().install(this, apkFile);
    }

    /**
     * A cache hit sets app on the spot and runs the same refresh sequence as onComplete below, so
     * the request is skipped. Otherwise GetAppDetailSubscribe, built from the intent, runs on the
     * io scheduler and delivers on the main thread.
     */
    private void loadDetail() {
        loadController.showLoading();
        String cacheKey = getIntent().getStringExtra("cache_key");
        if (cacheKey != null && !cacheKey.isEmpty()) {
            App cachedApp = AppListCache.getApp(cacheKey, id);
            if (cachedApp != null) {
                app = cachedApp;
                loadController.showSuccess(null);
                onAppChange();
                tryDeletePackage();
                onInstallButtonTextChange();
                return;
            }
        }
        Observer<App> observer = new Observer<App>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull App value) {
                // Only the last emitted value is kept; onComplete decides between success and
                // empty from it.
                app = value;
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Returns without changing the UI when the fragment manager's flag checked here is
                // set.
                if(getSupportFragmentManager().isDestroyed()) return;
                loadController.showError(null);
            }

            @Override
            public void onComplete() {
                if(getSupportFragmentManager().isDestroyed()) return;
                // A stream that completes without emitting leaves app null on the first load,
                // which shows the empty state rather than an error.
                if(app!=null){
                    loadController.showSuccess(null);
                    onAppChange();
                    tryDeletePackage();
                    onInstallButtonTextChange();
                }else{
                    loadController.showEmpty(null);
                }
            }
        };
        Observable.create(new GetAppDetailSubscribe(getIntent())).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    private void onAppChange() {
        if (app != null) {
            binding.nameTextView.setText(app.name);
            binding.detailTextView.setText(app.details);
            binding.detailTextView.setVisibility(TextUtils.isEmpty(app.details) ? View.GONE : View.VISIBLE);
            // Loads app.icon into appImageView. The same error drawable serves as placeholder,
            // error and fallback, and the transform uses the old_corners dimension as its radius.
            Glide.with(this).load(app.icon).error(R.drawable.old_img_error).placeholder(R.drawable.old_img_error).fallback(R.drawable.old_img_error)
                .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners((int) getResources().getDimension(R.dimen.old_corners)))).into(binding.appImageView);

            StringBuilder star = new StringBuilder();
            // A non-positive xing counts as 5. Stars with index below rating are filled: xing 3
            // gives ★★★☆☆, xing 0 gives five filled stars, and any value above 5 also fills all
            // five.
            int rating = app.xing > 0 ? app.xing : 5;
            for (int k = 0; k < 5; k++) {
                star.append(k < rating ? "★" : "☆");
            }
            binding.ratingTextView.setText(star.toString());

            binding.sizeTextView.setText(app.size != null ? app.size : "");
            // A null version shows as 1.0.0; a null or empty biaoqian shows the uncategorised
            // label.
            binding.versionTextView.setText("版本：" + (app.version != null ? app.version : "1.0.0"));
            String categoryName = (app.biaoqian != null && !app.biaoqian.isEmpty()) ? app.biaoqian : "未分类";
            binding.categoryTextView.setText(categoryName);

            if (app.android != null && !app.android.isEmpty()) {
                binding.androidTextView.setText(app.android);
                binding.androidTextView.setVisibility(View.VISIBLE);
            } else {
                binding.androidTextView.setVisibility(View.GONE);
            }

            // The picture strip is hidden when pics is null or empty, so no blank row is left.
            picsAdapter.setNewData(app.pics);
            binding.picListView.setVisibility((app.pics == null || app.pics.isEmpty()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * States are checked in priority order: verifying, installed, downloaded, downloading, then
     * plain download. Each branch sets all four buttons, so no button keeps an earlier state's
     * visibility.
     */
    private void onInstallButtonTextChange() {
        if (app == null) return;
        AppDetailDownloadManager manager = AppDetailDownloadManager.getInstance();

        if (isVerifying) {
            binding.installButton.setText("验证中");
            binding.installButton.setVisibility(View.VISIBLE);
            binding.uninstallButton.setVisibility(View.GONE);
            binding.openButton.setVisibility(View.GONE);
            binding.deleteButton.setVisibility(View.GONE);
            return;
        }
        if (manager.isInstalled(app.only)) {
            // isNew true means the installed copy needs no update, so Install is hidden; otherwise
            // it offers an update. Open and Uninstall show either way.
            if (manager.isNew(app.only, app.version)) {
                binding.installButton.setVisibility(View.GONE);
            } else {
                binding.installButton.setText("更新");
                binding.installButton.setVisibility(View.VISIBLE);
            }
            binding.uninstallButton.setVisibility(View.VISIBLE);
            binding.openButton.setVisibility(View.VISIBLE);
            binding.deleteButton.setVisibility(View.GONE);
            return;
        }
        if (manager.isDownloaded(app.download)) {
            binding.installButton.setText("已下载");
            binding.installButton.setVisibility(View.VISIBLE);
            binding.uninstallButton.setVisibility(View.GONE);
            binding.openButton.setVisibility(View.GONE);
            binding.deleteButton.setVisibility(View.VISIBLE);
            return;
        }
        if (manager.isDownloading(app.download)) {
            int progress = manager.downloadProgress(app.download);
            // At 100% or more the manager still reports downloading, so a checking label replaces
            // the percentage until onSuccess or onError.
            if (progress >= 100) {
                binding.installButton.setText("正在校验");
            } else {
                binding.installButton.setText("正在下载 " + progress + "%");
            }
            binding.installButton.setVisibility(View.VISIBLE);
            // Reattaches the listener, so a download already running when the screen refreshes
            // reports progress to this activity.
            manager.set(app.download, onListener);
            binding.uninstallButton.setVisibility(View.GONE);
            binding.openButton.setVisibility(View.GONE);
            binding.deleteButton.setVisibility(View.GONE);
            return;
        }
        binding.installButton.setText("下载");
        binding.installButton.setVisibility(View.VISIBLE);
        binding.uninstallButton.setVisibility(View.GONE);
        binding.openButton.setVisibility(View.GONE);
        binding.deleteButton.setVisibility(View.GONE);
    }

    /**
     * Throwables from unregisterReceiver are swallowed, and the flag is cleared either way so
     * onResume registers again.
     */
    @Override
    public void onPause() {
        dismissDownloadDialog();
        if (installReceiverRegistered) {
            try {
                unregisterReceiver(installDoneReceiver);
            } catch (Throwable ignored) {
            }
            installReceiverRegistered = false;
        }
        super.onPause();
    }

    /**
     * Registration is kept only between onResume and onPause, so install broadcasts refresh the
     * buttons only while the screen is in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        immersiveWindow();
        if (!installReceiverRegistered) {
            try {
                registerReceiver(installDoneReceiver, new IntentFilter("com.app.action.INSTALLED"));
                installReceiverRegistered = true;
            } catch (Throwable ignored) {
            }
        }
        // Shows the progress dialog again if a download is still running, since onPause dismissed
        // it.
        if (app != null && AppDetailDownloadManager.getInstance().isDownloading(app.download)) {
            showDownloadDialog();
        }
        onInstallButtonTextChange();
    }

    @Override
    public void onStart() {
        super.onStart();
        // After an install the user returns here; an up-to-date installed app then has its
        // downloaded package removed. On the first start app is still null, so nothing happens.
        tryDeletePackage();
    }

    /**
     * The dialog is created once and reused; the runnable passed to show refreshes the buttons.
     */
    private void showDownloadDialog() {
        if (app == null || isFinishing()) return;
        if (downloadDialog == null) {
            downloadDialog = new DownloadProgressDialog(this);
        }
        downloadDialog.show(app, new Runnable() {
            @Override
            public void run() {
                onInstallButtonTextChange();
            }
        });
    }

    private void showUnsupportedToast() {
        // The required version is added to the message only when app.android is non-empty.
        String requiredVer = TextUtils.isEmpty(app.android) ? "" : "，需要 " + app.android;
        SimpleToast.get().show("该应用不支持您的设备" + requiredVer);
    }

    /**
     * On Android N and later the APK is shared through a FileProvider content URI with authority
     * packageName plus ".fileprovider" and a read grant. On O and later, when package installs
     * cannot be requested, the unknown-sources settings screen is opened as well. Older versions
     * use a plain file URI. Any Throwable is logged and only a toast is shown.
     */
    private void systemInstall() {
        AppDetailDownloadManager manager = AppDetailDownloadManager.getInstance();
        String filePath = manager.getApkFilePath(app.download);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File apkFile = new File(filePath);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(AppDetailActivity.this, getPackageName() + ".fileprovider", apkFile);
                grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                startActivity(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(permissionIntent);
                    }
                }
            } else {
                uri = Uri.fromFile(apkFile);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                startActivity(intent);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            SimpleToast.get().show("正在安装");
        }
    }

    /**
     * An installed copy that isNew accepts makes the downloaded package redundant, so it is
     * deleted and the buttons recomputed.
     */
    private void tryDeletePackage() {
        AppDetailDownloadManager manager = AppDetailDownloadManager.getInstance();
        if (app != null && manager.isInstalled(app.only) && manager.isNew(app.only, app.version)) {
            deletePackage();
            onInstallButtonTextChange();
        }
    }

    private void updateDownloadDialog(int progress) {
        if (downloadDialog != null) {
            downloadDialog.update(progress);
        }
    }

    /**
     * The progress dialog is shown before checking, so the user sees activity at once. A valid
     * cached VIP skips the request: the user cache is refreshed in the background and the click
     * goes straight to handleInstallButtonClick.
     */
    private void verifyInstall() {
        if (isVerifying) return;
        showDownloadDialog();
        if (ToolUtils.isVipValidCached(this)) {
            ToolUtils.refreshUserCacheAsync(this);
            handleInstallButtonClick();
            return;
        }
        // Setting the flag before the request keeps further clicks out and shows the verifying
        // label until onError or onComplete clears it.
        isVerifying = true;
        onInstallButtonTextChange();

        Observer<VerifyData> observer = new Observer<VerifyData>() {
            public VerifyData verifyData;

            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull VerifyData data) {
                verifyData = data;
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (getSupportFragmentManager().isDestroyed()) return;
                isVerifying = false;
                onInstallButtonTextChange();
                dismissDownloadDialog();
                SimpleToast.get().show("网络异常");
            }

            @Override
            public void onComplete() {
                if (getSupportFragmentManager().isDestroyed()) return;
                isVerifying = false;
                onInstallButtonTextChange();
                // intercept returning true means the user was sent to log in or renew, so no
                // download starts.
                if (intercept()) return;
                handleInstallButtonClick();
            }

            private boolean intercept() {
                // A missing user marks the download as pending and opens MyActivity with needLogin
                // for result, so onActivityResult can retry after a successful login.
                if (verifyData.user == null) {
                    SimpleToast.get().show("请先登录！");
                    needDownloadAfterLogin = true;
                    Intent intent = new Intent(AppDetailActivity.this, MyActivity.class);
                    intent.putExtra("needLogin", true);
                    dismissDownloadDialog();
                    startActivityForResult(intent, 1);
                    return true;
                }
                long nowTimeInSecond = System.currentTimeMillis() / 1000;
                // vip is compared with the current time in seconds: at or before now counts as
                // expired unless it equals the literal tested here. With now 1000, vip 999 opens
                // the renew screen and vip 1001 goes on to the download.
                if (verifyData.user.vip <= nowTimeInSecond && verifyData.user.vip != 999999999L) {
                    SimpleToast.get().show("为了更好的发展，请您观看一则广告后再来下载。");
                    dismissDownloadDialog();
                    startActivity(new Intent(AppDetailActivity.this, RenewVipActivity.class));
                    return true;
                }
                return false;
            }
        };
        // GetVerifySubscribe runs on the io scheduler and delivers to the observer above on the
        // main thread.
        Observable.create(new GetVerifySubscribe()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }
}
