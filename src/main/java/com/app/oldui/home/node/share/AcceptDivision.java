/*
 * Runs the share-code entry screen. It connects a key pad view to a code input view, and when a
 * code is complete or a query is asked for, it posts the code to the application_accept endpoint.
 * It then either lists up to three matching apps in place or opens a detail or list activity. As a
 * lifecycle observer, it stores the owning ShareFragment and installs every listener on ON_CREATE,
 * so the other methods rely on that event having arrived first. ON_DESTROY cancels requests tagged
 * with this object and drops the fragment. Both network paths share the loading dialog, the
 * request tag and an app-list cache keyed by code.
 */
package com.app.oldui.home.node.share;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;

import android.content.Intent;
import android.view.View;

import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.bean.App;
import com.app.bean.Msg;
import com.app.oldui.detail.AppDetailActivity;
import com.app.oldui.accept.CombinationAppListActivity;
import com.app.oldui.home.node.share.view.ShareCodeEditView;
import com.app.oldui.home.node.share.view.ShareCodeKeyView;
import com.app.util.AppDialog;
import com.app.util.SimpleToast;
import com.app.util.ToolUtils;
import com.app.util.cache.AppListCache;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.List;

import com.google.gson.reflect.TypeToken;

public class AcceptDivision extends DistributeLifecycleEventObserver {
    private ShareFragment fragment;
    private ShareCodeEditView codeView;
    private ShareCodeKeyView keyView;
    /**
     * Non-cancelable loading dialog shared by query and queryWithJump; it is created in initView,
     * so it stays null until ON_CREATE has been handled.
     */
    private AppDialog.Loading progressDialog;
    /**
     * Changed only by showKeyPopup and hideKeyPopup, so it tracks keyView visibility only as long
     * as nothing else toggles that view.
     */
    private boolean isKeyVisible = false;
    /**
     * Wall-clock time of the last query() call that got past the debounce; the initial zero lets
     * the first call through.
     */
    private long lastQueryTime = 0;
    /**
     * Minimum spacing for query() only; for example a call at 1000 ms after one at 700 ms differs
     * by 300 < 500 and is dropped, while queryWithJump has no such check.
     */
    private static final long QUERY_DEBOUNCE_MS = 500;

    public AcceptDivision(ShareCodeEditView codeView, ShareCodeKeyView keyView) {
        super();
        this.codeView = codeView;
        this.keyView = keyView;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
                this.fragment = (ShareFragment) source;
                initView();
                break;
            case ON_DESTROY:
                release();
                break;
        }
    }

    private void initView() {
        // Needs fragment for its context, which is why initView runs only after the field is set
        // above.
        progressDialog = new AppDialog.Loading(fragment.getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("请稍后");

        // 键盘按键监听
        keyView.setOnKeyListener(new ShareCodeKeyView.OnKeyListener() {
            @Override
            public void onKeyDown(String code) {
                codeView.postKeyCode(code);
            }

            @Override
            public void onKeyDel() {
                codeView.postDel();
            }

            @Override
            public void onKeyClear() {
                codeView.postClear();
            }
        });

        // 输入完成：有缓存直接跳转，否则查询后跳转
        codeView.setOnInputListener(new ShareCodeEditView.OnInputListener() {
            @Override
            public void onComplete() {
                // A non-empty cached list from an earlier successful lookup of the same code skips
                // the network and navigates at once; a missing or empty list sends a request that
                // navigates when it returns.
                String code = codeView.getCode();
                List<App> cached = AppListCache.getAppList(code);
                if (cached != null && !cached.isEmpty()) {
                    jumpWithResult(code, cached);
                } else {
                    queryWithJump(code);
                }
            }
        });

        // 查询按键
        codeView.setOnQueryListener(new ShareCodeEditView.OnQueryListener() {
            @Override
            public void onQueryComplete() {
                // Unlike completion, this path stays on the page and only shows the matched apps,
                // and it is subject to the 500 ms debounce.
                query(codeView.getCode());
            }
        });

        // 输入框获取到焦点时显示按键弹窗
        codeView.setFirstTextViewFocusListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 如果已经输入了4位码，删除最后一位并隐藏之前的信息
                    String currentCode = codeView.getCode();
                    // With four or more characters already entered, one is removed so the pad
                    // reopens with room for a new last character; for example 1234 becomes 123,
                    // while 12 is left as it is.
                    if (currentCode.length() >= 4) {
                        codeView.postDel(); // 删除最后一位
                    }
                    codeView.hideAppInfo(); // 隐藏应用信息，以便重新输入
                    showKeyPopup();
                }
            }
        });

        // 输入框点击时显示按键弹窗
        codeView.setFirstTextViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果已经输入了4位码，删除最后一位并隐藏之前的信息
                String currentCode = codeView.getCode();
                // Same handling as the focus listener above, so a tap on an already focused box
                // still trims the code and reopens the pad.
                if (currentCode.length() >= 4) {
                    codeView.postDel(); // 删除最后一位
                }
                codeView.hideAppInfo(); // 隐藏应用信息，以便重新输入
                showKeyPopup();
            }
        });
    }

    private void release() {
        // Cancels any request tagged with this object before fragment is cleared; both response
        // callbacks dereference fragment.
        OkGo.getInstance().cancelTag(this);
        dismissProgress();
        fragment = null;
    }

    /**
     * 显示按键弹窗
     */
    private void showKeyPopup() {
        // Acts only on a change from hidden to visible, so repeated focus or click events neither
        // reset focus nor reschedule the key focus.
        if (keyView.getVisibility() != View.VISIBLE) {
            keyView.setVisibility(View.VISIBLE);
            isKeyVisible = true;
            // 只有当输入框为空时，才获取焦点（如果已经有内容，说明用户可能想继续输入）
            if (codeView.isEmpty()) {
                codeView.setFirstTextViewFocused(true);
            }
            // 下一帧再把焦点移到按键1
            keyView.post(new Runnable() {
                @Override
                public void run() {
                    keyView.focusKey1();
                }
            });
        }
    }

    /**
     * 处理返回键：如果弹窗显示则隐藏，如果输入框有内容则删除最后一位
     * @return true 表示已处理，false 表示应该退出页面
     */
    public boolean handleBackPress() {
        // While the pad is open, each back press deletes one character until the code is empty,
        // and the next press hides the pad; for example with 12 entered, three presses give 1,
        // then empty, then hidden, all returning true.
        if (isKeyVisible) {
            // 弹窗显示时，按返回键：如果输入框有内容，删除一个字符；否则隐藏弹窗
            if (codeView != null && !codeView.isEmpty()) {
                // 输入框有内容，删除一个字符
                codeView.postDel();
            } else {
                // 输入框为空，隐藏弹窗
                hideKeyPopup();
            }
            return true;
        }
        // 弹窗未显示，不处理，交给上层处理（退出页面）
        return false;
    }

    public boolean isKeyVisible() {
        return isKeyVisible;
    }

    /**
     * 隐藏按键弹窗
     */
    private void hideKeyPopup() {
        // Only a visible pad is hidden, and its focus is cleared in the same step that keeps
        // isKeyVisible in step with the view.
        if (keyView.getVisibility() == View.VISIBLE) {
            keyView.setVisibility(View.GONE);
            codeView.setFirstTextViewFocused(false); // 清除焦点
            isKeyVisible = false;
        }
    }

    private void dismissProgress() {
        // Any Throwable from isShowing or dismiss is discarded, so release and both callbacks can
        // call this without failing.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks up the code and shows the results on this page; it never navigates.
     */
    private void query(String code) {
        // 防抖：如果距离上次查询时间太短，忽略本次查询
        long currentTime = System.currentTimeMillis();
        // Dropped calls also skip hiding the pad and showing the dialog, so a quick second press
        // has no visible effect.
        if (currentTime - lastQueryTime < QUERY_DEBOUNCE_MS) {
            return;
        }
        lastQueryTime = currentTime;

        // 隐藏按键弹窗
        hideKeyPopup();

        // 停留本页查询并展示应用信息，不自动跳转详情
        progressDialog.show();
        // Cancels whatever earlier request either path started under this tag before sending the
        // new one.
        OkGo.getInstance().cancelTag(this);
        // The same code is sent as both password and zuhema, with is_download false; queryWithJump
        // sends the identical request.
        OkGo.<String>post(ToolUtils.setApi("application_accept")).tag(this)
                .params("password", code)
                .params("zuhema", code)
                .params("is_download", false)
                .execute(new StringCallback() {
                    private void loadFinishOnlyShow(String code, String result) {
                        dismissProgress();
                        // Stale-response guard: if the entered code changed while the request was
                        // in flight, the result is ignored, after the dialog has already been
                        // closed.
                        if (!code.equals(codeView.getCode())) {
                            return;
                        }
                        // A fragment that no longer has an activity gets no UI updates.
                        if (fragment.getActivity() == null) {
                            return;
                        }
                        // Null arrives from onError, and also from onSuccess when the body is
                        // null, so both show the network-error toast and clear the app info.
                        if (result == null) {
                            SimpleToast.get().show("网络异常");
                            codeView.hideAppInfo();
                        } else {
                            Msg<List<App>> msg = null;
                            // A Throwable while converting the body leaves msg null, which falls
                            // through to the invalid-or-expired toast.
                            try {
                                Gson gson = new Gson();
                                msg = gson.fromJson(result, new TypeToken<Msg<List<App>>>() {
                                }.getType());
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                            if (msg != null && msg.msg != null && !msg.msg.isEmpty()) {
                                // 缓存应用列表
                                AppListCache.cacheAppList(code, msg.msg);
                                // 按照列表显示应用信息（最多3个）
                                int displayCount = Math.min(3, msg.msg.size());
                                // Old entries are removed first so a new result never adds to the
                                // apps from a previous code.
                                codeView.clearAppInfo();
                                for (int i = 0; i < displayCount; i++) {
                                    App app = msg.msg.get(i);
                                    if (i == 0) {
                                        codeView.showAppInfo(app.name, app.version, app.size, app.icon);
                                    } else {
                                        codeView.addAppInfo(app.name, app.version, app.size, app.icon);
                                    }
                                }
                                codeView.setConfirmButtonText(msg.msg.size() > 1 ? "查看全部" : "立即下载");
                            } else {
                                SimpleToast.get().show("分享码或组合码无效或已过期");
                                codeView.hideAppInfo();
                            }
                        }
                        // The confirm button gets focus after every non-stale outcome, errors
                        // included.
                        codeView.requestConfirmButtonFocus();
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        super.onError(response);
                        // Passing null sends errors down the same path as an empty body.
                        loadFinishOnlyShow(code, null);
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        loadFinishOnlyShow(code, response.body());
                    }
                });
    }

    /**
     * 单个应用跳转到详情页，多个应用跳转到列表页
     */
    private void jumpWithResult(String code, List<App> msg) {
        // Returns without navigating for a null or empty list, or when the fragment has no
        // activity.
        if (msg == null || msg.isEmpty() || fragment.getActivity() == null) {
            return;
        }
        if (msg.size() == 1) {
            // 单个应用，跳转到应用详情页（新页面）
            App app = msg.get(0);
            Intent intent = new Intent(fragment.getActivity(), AppDetailActivity.class);
            // The detail page gets the app id, plus the code, the AppListCache key it reads the
            // app from.
            intent.putExtra("id", app.id);
            intent.putExtra("password", code); // 传递分享码
            intent.putExtra("cache_key", code); // 传递组合码
            fragment.startActivity(intent);
        } else {
            // 多个应用，跳转到应用列表页
            Intent intent = new Intent(fragment.getActivity(), CombinationAppListActivity.class);
            // The list page gets only the code, not the apps already fetched or cached.
            intent.putExtra("combinationCode", code);
            fragment.startActivity(intent);
        }
    }

    /**
     * 查询应用信息，查到后跳转到详情页或列表页
     */
    private void queryWithJump(String code) {
        // Unlike query(), there is no debounce here; each call still cancels the earlier tagged
        // request before posting.
        hideKeyPopup();
        progressDialog.show();
        OkGo.getInstance().cancelTag(this);
        OkGo.<String>post(ToolUtils.setApi("application_accept")).tag(this)
                .params("password", code)
                .params("zuhema", code)
                .params("is_download", false)
                .execute(new StringCallback() {
                    private void loadFinishWithJump(String code, String result) {
                        dismissProgress();
                        if (!code.equals(codeView.getCode())) {
                            return;
                        }
                        if (fragment.getActivity() == null) {
                            return;
                        }
                        // Records whether navigation started, so focus is left alone when a new
                        // activity is opening.
                        boolean autoJump = false;
                        if (result == null) {
                            SimpleToast.get().show("网络异常");
                            codeView.hideAppInfo();
                        } else {
                            Msg<List<App>> msg = null;
                            try {
                                Gson gson = new Gson();
                                msg = gson.fromJson(result, new TypeToken<Msg<List<App>>>() {
                                }.getType());
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                            if (msg != null && msg.msg != null && !msg.msg.isEmpty()) {
                                // 缓存应用列表
                                AppListCache.cacheAppList(code, msg.msg);
                                jumpWithResult(code, msg.msg);
                                autoJump = true;
                            } else {
                                SimpleToast.get().show("分享码或组合码无效或已过期");
                                codeView.hideAppInfo();
                            }
                        }
                        // Focus moves to the confirm button only on error, on an invalid code, or
                        // on an empty result, as in query().
                        if (!autoJump) {
                            codeView.requestConfirmButtonFocus();
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        super.onError(response);
                        // A null result here shows the network-error toast and keeps the user on
                        // the page.
                        loadFinishWithJump(code, null);
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        loadFinishWithJump(code, response.body());
                    }
                });
    }
}
