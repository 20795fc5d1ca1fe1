/*
 * Loads the signed-in user's combination codes from the server using the stored token. It shows
 * them in a horizontal list with summed totals, and shows the apps of the selected code in a
 * six-column grid. Both adapters hold the fragment's own list objects, so changing a list only
 * shows on screen after notifyDataSetChanged. Choosing a code copies that item's related_apps into
 * the grid's list. Generating, deleting, removing an app and a finished upload each end by calling
 * loadCombinationList, which rebuilds the code list and the totals from the response. Uploading
 * lets the user pick an installed non-system app and runs it through four chained Rx steps,
 * showing progress in a loading dialog.
 */
package com.app.oldui.my.node.my;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.base.BaseFragment;
import com.app.base.activity.division.BackViewDivision;
import com.app.bean.Msg;
import com.app.oldui.my.node.my.division.InfoDivision;
import com.app.oldui.my.node.my.division.RenewVipDivision;
import com.app.oldui.share.bean.ShareResponseData;
import com.app.oldui.share.subscribe.CheckBlacklistSubscribe;
import com.app.oldui.share.subscribe.CheckMd5Subscribe;
import com.app.oldui.share.subscribe.GetApkSubscribe;
import com.app.oldui.share.subscribe.UploadApkSubscribe;
import com.app.util.AppDialog;
import com.app.util.HawkConfig;
import com.app.util.SharedPreferencesUtils;
import com.app.util.SimpleToast;
import com.app.util.ToolUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tvzhushou.app.R;
import com.tvzhushou.app.databinding.OldMyBinding;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ================================================
 * <p>
 * APP管理页面 - 组合码管理和APP管理
 * ================================================
 */
public class MyFragment extends BaseFragment {
    // 组合码列表
    private List<CombinationItem> combinationList = new ArrayList<>();
    /**
     * Built in initView around combinationList itself, so clearing and refilling that list changes
     * what this adapter renders.
     */
    private CombinationAdapter combinationAdapter;
    /**
     * Assigned from the binding in initView; selectCombination casts its layout manager to
     * LinearLayoutManager to work out which child to focus.
     */
    public RecyclerView combinationRecyclerView;

    // APP列表（当前选中组合码下的APP）
    private List<AppItem> currentAppList = new ArrayList<>();
    /**
     * Built around currentAppList itself; the fragment edits that list and then notifies this
     * adapter.
     */
    private AppAdapter appAdapter;
    private RecyclerView appRecyclerView;

    // 当前选中的组合码
    private String selectedCombinationCode = "";

    // 用于跟踪当前选中的索引
    private int selectedCombinationPosition = -1;

    /**
     * Set in onCreateView; every view lookup in this class goes through it, so nothing here may
     * touch views before onCreateView has run.
     */
    private OldMyBinding binding;

    /**
     * Inflates with the fragment's own getLayoutInflater instead of the passed inflater, and does
     * not use the container, so the root is returned unattached for the framework to add.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = OldMyBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    /**
     * Passes every activity result on to infoDivision, which only exists once onViewCreated has
     * run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        infoDivision.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Views are wired in initView before initData starts the first request, because the network
     * callback writes to both adapters and to binding views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each division gets the binding views it controls and is registered as an observer of the
        // fragment's lifecycle.
        getDistributeLifecycle().addObserver(new BackViewDivision(binding.title.backView));
        getDistributeLifecycle().addObserver(renewVipDivision = new RenewVipDivision(binding.renewVipButton));
        // Assigned inline so onActivityResult can reach this same instance.
        getDistributeLifecycle().addObserver(infoDivision = new InfoDivision(binding.userInfoLayout, binding.contentLayout, binding.exitButton));
        initView();
        initData();
    }

    /**
     * Only the code list is requested; the app grid is filled from the related_apps that arrive
     * with each code, with no separate request.
     */
    private void initData() {
        loadCombinationList();
    }

    // 用户信息子项视图容器
    public InfoDivision infoDivision;
    // 续费子项视图容器
    public RenewVipDivision renewVipDivision;
    /** The running upload, disposed with the view so its callbacks do not outlive it. */
    private Disposable uploadDisposable;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (uploadDisposable != null) {
            uploadDisposable.dispose();
        }
    }

    /**
     * Wires both lists, their click listeners and the two buttons; it must run before any network
     * callback, since those callbacks use the adapters set here.
     */
    private void initView() {
        binding.title.titleText.setText("个人中心");

        // 组合码列表
        combinationRecyclerView = binding.combinationRecyclerView;
        // Horizontal LinearLayoutManager; selectCombination casts to this type, so a different
        // manager type would throw ClassCastException there.
        combinationRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        combinationAdapter = new CombinationAdapter(combinationList);
        combinationRecyclerView.setAdapter(combinationAdapter);

        // A tap selects a code and shows its apps; a long press opens the delete menu for that
        // code.
        combinationAdapter.setOnItemClickListener(new CombinationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CombinationItem item, int position) {
                selectCombination(item);
            }

            @Override
            public void onItemLongClick(CombinationItem item, int position) {
                showCombinationOptionsDialog(item, position);
            }
        });

        // APP列表 - 使用Grid布局
        appRecyclerView = binding.appRecyclerView;
        // Six spans; AppAdapter treats positions below 6 as the top row for focus, so the two
        // numbers must change together.
        appRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 6));
        appAdapter = new AppAdapter(currentAppList);
        appRecyclerView.setAdapter(appAdapter);

        // Tapping an app opens the option to remove it from the selected code.
        appAdapter.setOnItemClickListener(new AppAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(AppItem item, int position) {
                showAppOptionsDialog(item, position);
            }
        });

        // 生成组合码按钮
        binding.generateCombinationBtn.setOnClickListener(v -> generateCombinationCode());

        // 上传APP按钮
        binding.uploadAppBtn.setOnClickListener(v -> {
            // Uploading needs a selected code, because that code goes into GetApkSubscribe and
            // into the picker title.
            if (selectedCombinationCode.isEmpty()) {
                SimpleToast.get().show("请先在上方选择一个组合码");
                return;
            }
            showAppPickerDialog();
        });
    }

    // ==================== 组合码操作 ====================

    /**
     * 加载组合码列表
     */
    private void loadCombinationList() {
        // The token is read with a null default; it is posted as a form parameter to the endpoint
        // name passed to ToolUtils.setApi.
        SharedPreferencesUtils mSharedPreferencesUtils = new SharedPreferencesUtils(getContext());
        String token = mSharedPreferencesUtils.get(HawkConfig.KEY_TOKEN, null);
        OkGo.<String>post(ToolUtils.setApi("application_combination_list"))
                .params("token", token)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        SimpleToast.get().show("获取组合码列表失败");
                    }

                    // A TypeToken is needed because Gson cannot see the generic
                    // List<CombinationItem> type through a plain Class argument.
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            Msg<List<CombinationItem>> msg = new Gson().fromJson(response.body(), new TypeToken<Msg<List<CombinationItem>>>() {
                            }.getType());
                            // Only code 200 replaces the list; any other code, or a null parse,
                            // leaves the current list and shows nothing.
                            if (msg != null && msg.code == 200) {
                                // Clearing first keeps repeated loads from stacking duplicates; a
                                // null payload leaves an empty list.
                                combinationList.clear();
                                if (msg.msg != null) {
                                    combinationList.addAll(msg.msg);
                                }
                                combinationAdapter.notifyDataSetChanged();
                                // Totals are recomputed from the new list on every successful
                                // load.
                                updateStatistics();
                                // The first code is chosen automatically only when none is
                                // selected, for example on first load or after the selected code
                                // was deleted. With a selection already set, currentAppList and
                                // the hint are refreshed from that code's reloaded item below.
                                if (!combinationList.isEmpty() && selectedCombinationCode.isEmpty()) {
                                    selectedCombinationCode = combinationList.get(0).code;
                                    selectedCombinationPosition = 0;

                                    // 设置 Adapter 的选中状态
                                    combinationAdapter.setSelectedCode(selectedCombinationCode);
                                    // Rebinds the rows so the selected indicator follows the new
                                    // selectedCode.
                                    combinationAdapter.notifyDataSetChanged();

                                    // 加载第一个组合码的APP数据
                                    currentAppList.clear();
                                    if (combinationList.get(0).related_apps != null) {
                                        currentAppList.addAll(combinationList.get(0).related_apps);
                                    }
                                    appAdapter.notifyDataSetChanged();

                                    // For a first code "ABC" with app_count 3, the hint reads
                                    // "当前选中: ABC (3个应用)".
                                    binding.appManageHint.setText("当前选中: " + selectedCombinationCode + " (" + combinationList.get(0).app_count + "个应用)");

                                    // 请求首个组合码项焦点
                                    combinationRecyclerView.post(() -> {
                                        // Posted so it runs after the RecyclerView has laid out
                                        // the new rows; child 0 is the first attached row, which
                                        // here is adapter position 0 on a fresh list.
                                        if (combinationRecyclerView.getChildCount() > 0) {
                                            View firstChild = combinationRecyclerView.getChildAt(0);
                                            if (firstChild != null) {
                                                firstChild.requestFocus();
                                            }
                                        }
                                    });
                                } else {
                                    // An upload or removal changes the selected code's apps, so
                                    // its grid and hint follow the reloaded item.
                                    for (int i = 0; i < combinationList.size(); i++) {
                                        CombinationItem item = combinationList.get(i);
                                        if (item.code.equals(selectedCombinationCode)) {
                                            selectedCombinationPosition = i;
                                            currentAppList.clear();
                                            if (item.related_apps != null) {
                                                currentAppList.addAll(item.related_apps);
                                            }
                                            appAdapter.notifyDataSetChanged();
                                            binding.appManageHint.setText("当前选中: " + item.code + " (" + item.app_count + "个应用)");
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // Parse and runtime errors are printed and told like a failed
                            // request; the lists and the screen stay as they were.
                            t.printStackTrace();
                            SimpleToast.get().show("获取组合码列表失败");
                        }
                    }
                });
    }

    /**
     * 更新统计信息
     */
    private void updateStatistics() {
        // Sums the per-code counts. Two codes with app_count 3 and 5 give "2/10" and "8". The
        // "/10" is fixed text and is not derived from any data.
        int totalCombinations = combinationList.size();
        int totalApps = 0;
        int totalTodayDownload = 0;
        int totalDownload = 0;

        for (CombinationItem item : combinationList) {
            totalApps += item.app_count;
            totalTodayDownload += item.today_download;
            totalDownload += item.total_download;
        }

        binding.statCombinationCount.setText(totalCombinations + "/10");
        binding.statAppCount.setText(String.valueOf(totalApps));
        binding.statTodayDownload.setText(String.valueOf(totalTodayDownload));
        binding.statTotalDownload.setText(String.valueOf(totalDownload));
    }

    /**
     * 选择组合码 - 加载该组合码下的APP
     */
    private void selectCombination(CombinationItem item) {
        selectedCombinationCode = item.code;
        // CombinationItem does not override equals, so indexOf matches by reference and the item
        // must be the very object held in combinationList. A -1 result makes the focus step below
        // do nothing.
        selectedCombinationPosition = combinationList.indexOf(item);

        // 设置 Adapter 的选中状态
        combinationAdapter.setSelectedCode(item.code);
        // setSelectedCode does not notify by itself, so this full rebind is what moves the
        // indicator.
        combinationAdapter.notifyDataSetChanged();

        // 加载APP列表
        currentAppList.clear();
        // A code with null related_apps shows an empty grid.
        if (item.related_apps != null) {
            currentAppList.addAll(item.related_apps);
        }
        appAdapter.notifyDataSetChanged();

        binding.appManageHint.setText("当前选中: " + item.code + " (" + item.app_count + "个应用)");

        // 保持组合码列表焦点在选中项
        combinationRecyclerView.post(() -> {
            // getChildAt counts attached children, not adapter positions, hence the subtraction
            // below: with selected position 7 and first visible 4, the target is child 3.
            int childCount = combinationRecyclerView.getChildCount();
            if (childCount > 0 && selectedCombinationPosition >= 0) {
                int firstVisiblePosition = ((LinearLayoutManager) combinationRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int targetPosition = selectedCombinationPosition - firstVisiblePosition;

                // The target row is on screen, so it can take focus right away.
                if (targetPosition >= 0 && targetPosition < childCount) {
                    View targetView = combinationRecyclerView.getChildAt(targetPosition);
                    if (targetView != null) {
                        targetView.requestFocus();
                    }
                } else {
                    // The row is off screen: scroll it into view and post again, so the index is
                    // computed from the layout after the scroll.
                    combinationRecyclerView.scrollToPosition(selectedCombinationPosition);
                    combinationRecyclerView.post(() -> {
                        int newChildCount = combinationRecyclerView.getChildCount();
                        int newFirstVisiblePosition = ((LinearLayoutManager) combinationRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        // Same mapping as above, but using the positions after the scroll; if the
                        // row is still not attached, no view takes focus.
                        int newTargetPosition = selectedCombinationPosition - newFirstVisiblePosition;
                        if (newTargetPosition >= 0 && newTargetPosition < newChildCount) {
                            View targetView = combinationRecyclerView.getChildAt(newTargetPosition);
                            if (targetView != null) {
                                targetView.requestFocus();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 显示组合码操作对话框
     */
    private void showCombinationOptionsDialog(CombinationItem item, int position) {
        String[] options = new String[]{"删除组合码"};

        // The only option, index 0, leads to the delete confirmation.
        AppDialog.list(getActivity(), "组合码: " + item.code, options, -1, which -> {
            if (which == 0) {
                deleteCombination(item, position);
            }
        });
    }

    /**
     * 删除组合码
     */
    private void deleteCombination(CombinationItem item, int position) {
        // Nothing is sent until the user confirms. The message tells the user that the apps inside
        // the code are not deleted.
        AppDialog.confirm(getActivity(), "确认删除",
                "确定删除组合码 " + item.code + " 吗？\n组合码内的应用不会被删除。",
                "确定", () -> doDeleteCombination(item, position));
    }

    /**
     * 执行删除组合码操作
     */
    private void doDeleteCombination(CombinationItem item, int position) {
        SharedPreferencesUtils mSharedPreferencesUtils = new SharedPreferencesUtils(getContext());
        String token = mSharedPreferencesUtils.get(HawkConfig.KEY_TOKEN, null);
        // Sends the token and the code to delete; the position argument is carried along but not
        // sent.
        OkGo.<String>post(ToolUtils.setApi("application_combination_delete"))
                .params("token", token)
                .params("code", item.code)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        SimpleToast.get().show("删除失败");
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            Msg msg = new Gson().fromJson(response.body(), Msg.class);
                            if (msg != null && msg.code == 200) {
                                SimpleToast.get().show("删除成功");

                                // If the deleted code was the selected one, the selection and the
                                // grid are cleared. The following reload then sees an empty
                                // selectedCombinationCode and selects the first remaining code.
                                if (selectedCombinationCode.equals(item.code)) {
                                    selectedCombinationCode = "";
                                    currentAppList.clear();
                                    appAdapter.notifyDataSetChanged();
                                }

                                // Reloads so the deleted code drops out of the list and the
                                // totals.
                                loadCombinationList();
                            } else {
                                // Shows the server's payload as text when there is one, else a
                                // generic failure message. The raw Msg type leaves msg.msg as
                                // whatever Gson produced.
                                SimpleToast.get().show(msg != null && msg.msg != null ? msg.msg.toString() : "删除失败");
                            }
                        } catch (Throwable t) {
                            SimpleToast.get().show("删除失败");
                        }
                    }
                });
    }

    /**
     * Asks for confirmation first; the request only goes out from the confirm callback.
     */
    private void generateCombinationCode() {
        AppDialog.confirm(getActivity(), "生成组合码", "确定生成一个新的组合码吗？",
                "确定", () -> doGenerateCombination());
    }

    /**
     * 执行生成组合码操作
     */
    private void doGenerateCombination() {
        SharedPreferencesUtils mSharedPreferencesUtils = new SharedPreferencesUtils(getContext());
        String token = mSharedPreferencesUtils.get(HawkConfig.KEY_TOKEN, null);
        OkGo.<String>post(ToolUtils.setApi("application_generate_combination"))
                .params("token", token)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        SimpleToast.get().show("生成失败");
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // Parses the payload as a GenerateResult so the new code can be shown
                            // in the toast.
                            Msg<GenerateResult> msg = new Gson().fromJson(response.body(), new TypeToken<Msg<GenerateResult>>() {
                            }.getType());
                            if (msg != null && msg.code == 200) {
                                // The reload that follows adds the new code to the list and bumps
                                // the count in "n/10".
                                SimpleToast.get().show("生成成功: " + msg.msg.code);
                                // 重新加载列表
                                loadCombinationList();
                            } else {
                                SimpleToast.get().show(msg != null && msg.msg != null ? msg.msg.toString() : "生成失败");
                            }
                        } catch (Throwable t) {
                            SimpleToast.get().show("生成失败");
                        }
                    }
                });
    }

    // ==================== APP操作 ====================

    /**
     * 显示APP操作对话框
     */
    private void showAppOptionsDialog(AppItem item, int position) {
        // The single option, index 0, removes the tapped app from the selected code.
        String[] options = new String[]{"从组合码移除"};

        AppDialog.list(getActivity(), item.name, options, -1, which -> {
            if (which == 0) {
                removeAppFromCombination(item, position);
            }
        });
    }

    /**
     * 从组合码移除APP
     */
    private void removeAppFromCombination(AppItem item, int position) {
        // Without a selected code there is nothing to remove from, so no request is sent.
        if (selectedCombinationCode.isEmpty()) {
            return;
        }
        SharedPreferencesUtils mSharedPreferencesUtils = new SharedPreferencesUtils(getContext());
        String token = mSharedPreferencesUtils.get(HawkConfig.KEY_TOKEN, null);
        // Sends the selected code together with the app's id, so the server unlinks that one app
        // from that code.
        OkGo.<String>post(ToolUtils.setApi("application_remove_from_combination"))
                .params("token", token)
                .params("code", selectedCombinationCode)
                .params("app_id", item.id)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        SimpleToast.get().show("移除失败");
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            Msg msg = new Gson().fromJson(response.body(), Msg.class);
                            if (msg != null && msg.code == 200) {
                                SimpleToast.get().show("移除成功");
                                // Removes the row locally by its item, which is no longer in the
                                // list if another code was chosen meanwhile, so the grid updates
                                // at once; the reload that follows refreshes the codes and the
                                // totals.
                                currentAppList.remove(item);
                                appAdapter.notifyDataSetChanged();
                                loadCombinationList();
                            } else {
                                // Same fallback as the other handlers: the server's message when
                                // present, otherwise a generic failure text.
                                SimpleToast.get().show(msg != null && msg.msg != null ? msg.msg.toString() : "移除失败");
                            }
                        } catch (Throwable t) {
                            SimpleToast.get().show("移除失败");
                        }
                    }
                });
    }

    // ==================== 上传APP ====================

    /**
     * 显示APP选择对话框
     */
    private void showAppPickerDialog() {
        // 获取已安装APP列表
        PackageManager pm = getActivity().getPackageManager();
        // Flags 0 asks for the basic ApplicationInfo of every installed package.
        List<android.content.pm.ApplicationInfo> packages = pm.getInstalledApplications(0);

        List<android.content.pm.ApplicationInfo> pickableApps = new ArrayList<>();
        for (android.content.pm.ApplicationInfo packageInfo : packages) {
            // 只显示用户安装的APP
            if ((packageInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) {
                pickableApps.add(packageInfo);
            }
        }

        // appNames is built in the same order as pickableApps, so the index the dialog returns
        // maps straight back to the chosen ApplicationInfo.
        String[] appNames = new String[pickableApps.size()];
        for (int i = 0; i < pickableApps.size(); i++) {
            appNames[i] = pickableApps.get(i).loadLabel(pm).toString();
        }

        AppDialog.list(getActivity(), "选择要上传的应用到 " + selectedCombinationCode, appNames, -1, which -> {
            // The dialog index picks the ApplicationInfo at the same position in pickableApps.
            android.content.pm.ApplicationInfo selectedApp = pickableApps.get(which);
            uploadApp(selectedApp);
        });
    }

    /**
     * 上传APP
     */
    private void uploadApp(android.content.pm.ApplicationInfo info) {
        // 显示进度对话框
        AppDialog.Loading progressDialog = new AppDialog.Loading(getContext());
        // Not cancelable, so the dialog stays up until onError or onComplete dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("上传中...");
        // GetApkSubscribe starts from the package name and the selected code. Each concatMap then
        // runs its step on every emitted value in order, waiting for the previous inner source to
        // complete. Every step subscribes on the io scheduler and delivers on the main thread.
        progressDialog.show();

        // 使用RxJava执行上传流程
        Observable.create(new GetApkSubscribe(getContext(), info.packageName, selectedCombinationCode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(MyFragment::checkBlacklistSource)
                .concatMap(MyFragment::checkMd5Source)
                .concatMap(MyFragment::uploadApkSource)
                .subscribe(new Observer<ShareResponseData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        uploadDisposable = d;
                    }

                    @Override
                    public void onNext(ShareResponseData value) {
                        // Progress is only written while the dialog is still showing.
                        if (progressDialog.isShowing()) {
                            // 更新进度
                            int progress = (int) (value.progress * 100.0F);
                            progressDialog.setMessage("上传中... " + progress + "%");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error from any step ends the whole chain here; the dialog is closed
                        // and the exception's message is shown.
                        progressDialog.dismiss();
                        SimpleToast.get().show("上传失败: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // Runs once after the last step completes; the reload then brings in the
                        // newly bound app through related_apps.
                        progressDialog.dismiss();
                        SimpleToast.get().show("上传成功，已绑定到组合码 " + selectedCombinationCode);
                        // 重新加载列表
                        loadCombinationList();
                    }
                });
    }

    /**
     * Wraps CheckBlacklistSubscribe as the first concatMap step, running on io and delivering on
     * the main thread.
     */
    public static ObservableSource<ShareResponseData> checkBlacklistSource(ShareResponseData value) {
        return Observable.create(new CheckBlacklistSubscribe(value))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Wraps CheckMd5Subscribe as the second step, with the same thread setup.
     */
    public static ObservableSource<ShareResponseData> checkMd5Source(ShareResponseData value) {
        return Observable.create(new CheckMd5Subscribe(value))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Wraps UploadApkSubscribe as the last step; its emitted values carry the progress the
     * observer shows.
     */
    public static ObservableSource<ShareResponseData> uploadApkSource(ShareResponseData value) {
        return Observable.create(new UploadApkSubscribe(value))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // ==================== 数据类 ====================

    public static class CombinationItem {
        public int id;
        /**
         * Used as the key that selects a code, both in the fragment and in CombinationAdapter;
         * onBindViewHolder calls equals on it, so it is expected to be non-null.
         */
        public String code;
        public String name;
        /**
         * Shown as "n/100" on each row and summed into the app total.
         */
        public int app_count;
        public int today_download;
        public int total_download;
        public int creator_id;
        public String creator_name;
        public int status;
        public long expired_at;
        /**
         * Read as seconds: formatTime multiplies it by 1000 before building a Date.
         */
        public long created_at;
        /**
         * Copied into currentAppList when this code is selected; null is treated as no apps.
         */
        public List<AppItem> related_apps;
    }

    /**
     * Gson fills these fields by matching JSON keys to field names, so renaming a field breaks
     * parsing.
     */
    public static class AppItem {
        /**
         * Sent as app_id when the app is removed from the selected code.
         */
        public int id;
        public String name;
        public String version;
        public int on_download_count;
        public int download_count;
        public String icon_full;
        public String icon_raw;
        /**
         * The only icon field the grid loads; icon_full and icon_raw are not read in this class.
         */
        public String icon;
        public String details;
        public String size;
        public String download;
        public String password;
        public int sort_order;
        public int record_id;
        public long expired_time;
        public String biaoqian;
        public String zuhema;
    }

    // 用于接收生成组合码的响应
    public static class GenerateResult {
        public String code;
        public String name;
        public int count;
        public long time;
        public long expired_at;
        public int expire_days;
        public String msg;
    }

    // ==================== Adapter: 组合码列表 ====================

    public static class CombinationAdapter extends RecyclerView.Adapter<CombinationAdapter.ViewHolder> {

        /**
         * The fragment's own list, not a copy, so this adapter renders whatever the fragment last
         * wrote into it.
         */
        private List<CombinationItem> dataList;
        private OnItemClickListener listener;
        /**
         * Starts empty, so no row shows as selected until setSelectedCode is called.
         */
        private String selectedCode = "";

        public CombinationAdapter(List<CombinationItem> dataList) {
            this.dataList = dataList;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Only stores the value; the caller must call notifyDataSetChanged to redraw the rows.
         */
        public void setSelectedCode(String code) {
            this.selectedCode = code;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_combination_card, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CombinationItem item = dataList.get(position);
            holder.codeText.setText(item.code);
            // The "/100" is fixed text, not a limit read from data.
            holder.countText.setText(item.app_count + "/100");
            holder.timeText.setText(formatTime(item.created_at));

            // 高亮当前选中行
            boolean isSelected = item.code.equals(selectedCode);
            // The indicator is hidden with GONE, not INVISIBLE, so an unselected row does not keep
            // its space.
            holder.selectedIndicator.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            holder.itemView.setSelected(isSelected);

            // 向下移动焦点时落到上传按钮
            View uploadAppBtn = holder.itemView.getRootView().findViewById(R.id.uploadAppBtn);
            // The button is looked up from the root view on every bind; if it is found, pressing
            // down on a code row moves focus to it.
            if (uploadAppBtn != null) {
                holder.itemView.setNextFocusDownId(uploadAppBtn.getId());
            }

            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    // Passes the position captured at bind time, together with the bound item.
                    listener.onItemClick(item, position);
                }
            });

            holder.itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onItemLongClick(item, position);
                }
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        private String formatTime(long timestamp) {
            // Uses the default locale and time zone, so the shown day can differ between devices
            // for the same timestamp.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The seconds are turned into milliseconds before formatting.
            return sdf.format(new Date(timestamp * 1000));
        }

        /**
         * Implemented by the fragment: a tap selects a code, a long press opens the delete menu.
         */
        public interface OnItemClickListener {
            void onItemClick(CombinationItem item, int position);

            void onItemLongClick(CombinationItem item, int position);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView codeText;
            public TextView countText;
            public TextView timeText;
            public ImageView selectedIndicator;

            /**
             * Looks up the four views once per holder, so binding does not search the row again.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                codeText = itemView.findViewById(R.id.combinationCodeText);
                countText = itemView.findViewById(R.id.appCountText);
                timeText = itemView.findViewById(R.id.createTimeText);
                selectedIndicator = itemView.findViewById(R.id.selectedIndicator);
            }
        }
    }

    // ==================== Adapter: APP列表 ====================

    public static class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {

        private List<AppItem> dataList;
        private OnItemClickListener listener;

        public AppAdapter(List<AppItem> dataList) {
            this.dataList = dataList;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates each grid cell from old_item_combination_app without attaching it to the
            // parent.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_combination_app, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            AppItem item = dataList.get(position);
            holder.nameText.setText(item.name);
            holder.versionText.setText(item.version);

            // The same error drawable is used while loading and when the load fails, including a
            // null icon.
            Glide.with(holder.itemView.getContext())
                    .load(item.icon)
                    .error(R.drawable.old_img_error)
                    .placeholder(R.drawable.old_img_error)
                    .into(holder.iconImage);

            // 第一行向上移动焦点时落到上传按钮
            if (position < 6) {
                View uploadAppBtn = holder.itemView.getRootView().findViewById(R.id.uploadAppBtn);
                if (uploadAppBtn != null) {
                    holder.itemView.setNextFocusUpId(uploadAppBtn.getId());
                }
            }

            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    // The position is captured at bind time; the fragment later uses it to remove
                    // the row.
                    listener.onItemClick(item, position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        public interface OnItemClickListener {
            void onItemClick(AppItem item, int position);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconImage;
            public TextView nameText;
            public TextView versionText;

            /**
             * Looks up the icon, name and version views once per holder.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                iconImage = itemView.findViewById(R.id.appIconImageView);
                nameText = itemView.findViewById(R.id.appNameTextView);
                versionText = itemView.findViewById(R.id.appVersionTextView);
            }
        }
    }
}
