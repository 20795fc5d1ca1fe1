/*
 * Composite input view that shows a four-character code across four text boxes, with a row of at
 * most three app entries and a two-line rotating ad strip. The constructor inflates the layout,
 * checks that every required child exists, wraps them in binding, resets the boxes and starts a
 * background ad fetch. Callers feed input through postKeyCode, postDel and postClear. Each change
 * is read back with getCode and redrawn by updateCodeDisplay, which colours filled boxes,
 * highlights the next empty one and calls OnQueryListener once a fourth character is shown.
 * Confirm-button clicks are forwarded to OnInputListener.
 */
package com.app.oldui.home.node.share.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.util.HawkConfig;
import com.tvzhushou.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tvzhushou.app.databinding.OldShareCodeEditItemBinding;

public class ShareCodeEditView extends LinearLayout {
    /**
     * Ad strings written by the fetch thread and read by the rotation runnable on the main thread.
     */
    private List<String> adContents = new ArrayList<>();
    private Handler adHandler = new Handler(Looper.getMainLooper());
    private static final long AD_INTERVAL = 2000; // 2秒轮播一次
    private int currentAdIndex = 0;
    /**
     * Which ad line is currently visible: 1 means adContentText1 and 2 means adContentText2; it
     * flips after each transition.
     */
    private int currentTextIndex = 1; // 当前显示的TextView索引
    /**
     * Holds the inflated root and every child found in the constructor. Every public method
     * dereferences it, so they all depend on the constructor having finished.
     */
    private OldShareCodeEditItemBinding binding;
    private OnInputListener onInputListener;
    private OnQueryListener onQueryListener;

    public ShareCodeEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 设置整体布局方向为垂直方向
        setOrientation(VERTICAL);
        // 初始化大布局
        View rootView = LayoutInflater.from(context).inflate(R.layout.old_share_code_edit_item, this, false);
        // The layout is inflated with attachToRoot false, so it is added here explicitly as this
        // view's single child.
        addView(rootView);
        // 逐个查找必需的子视图，缺失时抛出异常
        int missingId = R.id.adContainer;
        // missingId is set before each lookup, so when any lookup returns null it names that first
        // missing view for the exception thrown at the end.
        LinearLayout adContainer = rootView.findViewById(R.id.adContainer);
        if (adContainer != null) {
            missingId = R.id.adContentText1;
            TextView adContentText1 = rootView.findViewById(R.id.adContentText1);
            if (adContentText1 != null) {
                missingId = R.id.adContentText2;
                TextView adContentText2 = rootView.findViewById(R.id.adContentText2);
                if (adContentText2 != null) {
                    missingId = R.id.appInfoContainer;
                    LinearLayout appInfoContainer = rootView.findViewById(R.id.appInfoContainer);
                    if (appInfoContainer != null) {
                        missingId = R.id.bottomButtonContainer;
                        LinearLayout bottomButtonContainer = rootView.findViewById(R.id.bottomButtonContainer);
                        if (bottomButtonContainer != null) {
                            missingId = R.id.codeContainer;
                            LinearLayout codeContainer = rootView.findViewById(R.id.codeContainer);
                            if (codeContainer != null) {
                                missingId = R.id.confirmButton;
                                Button confirmButton = rootView.findViewById(R.id.confirmButton);
                                if (confirmButton != null) {
                                    missingId = R.id.textView1;
                                    TextView textView1 = rootView.findViewById(R.id.textView1);
                                    if (textView1 != null) {
                                        missingId = R.id.textView2;
                                        TextView textView2 = rootView.findViewById(R.id.textView2);
                                        if (textView2 != null) {
                                            missingId = R.id.textView3;
                                            TextView textView3 = rootView.findViewById(R.id.textView3);
                                            if (textView3 != null) {
                                                missingId = R.id.textView4;
                                                TextView textView4 = rootView.findViewById(R.id.textView4);
                                                if (textView4 != null) {
                                                    // The inflated root is cast to RelativeLayout, so
                                                    // the layout's top-level element must be one or a
                                                    // ClassCastException follows.
                                                    binding = new OldShareCodeEditItemBinding((RelativeLayout) rootView, adContainer,
                                                            adContentText1, adContentText2, appInfoContainer,
                                                            bottomButtonContainer, codeContainer, confirmButton,
                                                            textView1, textView2, textView3, textView4);
                                                    // 确认按钮点击事件
                                                    confirmButton.setOnClickListener(new OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // Clicks that arrive before a listener is set are
                                                            // ignored.
                                                            if (onInputListener == null) return;
                                                            onInputListener.onComplete();
                                                        }
                                                    });

                                                    // Puts all four boxes into the empty default style
                                                    // before first display; this needs binding, which is
                                                    // assigned just above.
                                                    postClear();
                                                    // Each constructed instance starts its own fetch
                                                    // thread.
                                                    fetchAppBottomAds();
                                                    // Returning here skips the exception below, which is
                                                    // reached only when one of the eleven lookups fails.
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The resource name of the first missing id is put into the exception message.
        String resourceName = rootView.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    // 添加app信息到应用列表容器
    public void addAppInfo(String appName, String appVersion, String appSize, String appIconUrl) {
        // 显示应用信息容器
        binding.appInfoContainer.setVisibility(View.VISIBLE);
        
        // 加载 old_app_info_item.xml 布局
        View appInfoView = LayoutInflater.from(getContext()).inflate(R.layout.old_app_info_item, binding.appInfoContainer, false);
        
        // 获取视图组件，缺失时抛出异常
        int missingId = R.id.appIcon;
        // Uses the same missingId pattern as the constructor: the first view found null is named
        // in the exception.
        ImageView appIcon = appInfoView.findViewById(R.id.appIcon);
        if (appIcon != null) {
            missingId = R.id.appName;
            TextView appNameTextView = appInfoView.findViewById(R.id.appName);
            if (appNameTextView != null) {
                missingId = R.id.appSize;
                TextView appSizeTextView = appInfoView.findViewById(R.id.appSize);
                if (appSizeTextView != null) {
                    missingId = R.id.appVersion;
                    TextView appVersionTextView = appInfoView.findViewById(R.id.appVersion);
                    if (appVersionTextView != null) {
                        // The item's root is cast to LinearLayout, so old_app_info_item must have
                        // a LinearLayout as its root.
                        LinearLayout appInfoLayout = (LinearLayout) appInfoView;

                        // 设置app名称、版本和大小
                        appNameTextView.setText(appName);
                        appVersionTextView.setText(appVersion);
                        appSizeTextView.setText(appSize);

                        // 加载app图标
                        RequestBuilder<?> requestBuilder = Glide.with(getContext())
                            .load(appIconUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                        (requestBuilder
                            .centerCrop())
                            .into(appIcon);

                        // 设置布局参数
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        // Only a right margin is set, taken from the old_margin dimension, which
                        // spaces entries placed side by side.
                        params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.old_margin), 0);

                        // 最多添加3个应用信息
                        if (binding.appInfoContainer.getChildCount() < 3) {
                            // With three children already present, a fourth call still inflates
                            // and fills an item and shows the container, but the item is not
                            // added.
                            binding.appInfoContainer.addView(appInfoLayout, params);
                        }
                        return;
                    }
                }
            }
        }
        // Reached only when a child of the inflated item was not found.
        String resourceName = appInfoView.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    // 获取底部广告视图
    public View getBottomAdView() {
        // Returns the ad container itself, not either of the two text lines inside it.
        return binding.adContainer;
    }

    /**
     * 从服务器获取app底部广告内容
     */
    private void fetchAppBottomAds() {
        // Network I/O runs off the main thread. Parsing and the list refill also happen on this
        // worker; only startAdRotation is posted to the main handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String serverUrl = getServerUrlFromConfig();
                    if (serverUrl == null) {
                        serverUrl = "http://127.0.0.1/server";
                    }
                    
                    String apiUrl = serverUrl + "/wen/get_app_bottom_ads.php";
                    
                    URL url = new URL(apiUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    
                    int responseCode = conn.getResponseCode();
                    // On a non-200 response nothing changes, and the "no ads" placeholder is not
                    // shown either, because startAdRotation is never reached.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        StringBuilder response = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }
                        }
                        
                        JSONObject json = new JSONObject(response.toString());
                        // A missing "success", "data" or "content" key throws JSONException, which
                        // is caught below. If it happens partway through the loop, the list keeps
                        // the items added before the failure.
                        if (json.getBoolean("success")) {
                            JSONArray data = json.getJSONArray("data");
                            adContents.clear();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                String content = item.getString("content");
                                adContents.add(content);
                            }
                            
                            adHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startAdRotation();
                                }
                            });
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 从Hawk配置中获取服务器地址
     */
    private String getServerUrlFromConfig() {
        // Read fresh on each fetch; null triggers the loopback fallback in fetchAppBottomAds.
        return HawkConfig.CONFIG.www;
    }

    // 清空应用列表容器
    public void clearAppInfo() {
        // Removes every entry and hides the row; addAppInfo makes it visible again.
        binding.appInfoContainer.removeAllViews();
        binding.appInfoContainer.setVisibility(View.GONE);
    }

    // 获取编辑框内容
    public String getCode() {
        // Joins the four boxes in order, and empty boxes add nothing, so "1", "2", "", "" gives
        // "12". updateCodeDisplay puts one character in each box, so the length equals the number
        // of filled boxes.
        StringBuilder stringBuilder = new StringBuilder();
        // 从第一个编辑框获取输入内容
        if (binding.codeText1.getText() != null) {
            stringBuilder.append(binding.codeText1.getText().toString());
        }
        // 从第二个编辑框获取输入内容
        if (binding.codeText2.getText() != null) {
            stringBuilder.append(binding.codeText2.getText().toString());
        }
        // 从第三个编辑框获取输入内容
        if (binding.codeText3.getText() != null) {
            stringBuilder.append(binding.codeText3.getText().toString());
        }
        // 从第四个编辑框获取输入内容
        if (binding.codeText4.getText() != null) {
            stringBuilder.append(binding.codeText4.getText().toString());
        }
        return stringBuilder.toString();
    }

    // 隐藏应用信息
    public void hideAppInfo() {
        // 清空应用列表
        clearAppInfo();
    }

    /**
     * 编辑框是否为空
     */
    public boolean isEmpty() {
        // True only when all four boxes are empty.
        return getCode().isEmpty();
    }

    // 请求确认按钮焦点
    public boolean requestConfirmButtonFocus() {
        // Returns the result of View.requestFocus, which is false when focus could not be taken.
        return binding.confirmButton.requestFocus();
    }

    // 请求焦点到第一个编辑框
    public boolean requestFirstViewFocus() {
        // Returns the result of View.requestFocus on the first box only.
        return binding.codeText1.requestFocus();
    }

    // 重置所有编辑框
    private void resetAllEditViews() {
        // Clears the text, then restores the default background, white colour and normal weight on
        // every box, and resets the button label. updateCodeDisplay relies on this clean state,
        // and any label set with setConfirmButtonText is replaced on every key, delete or clear.
        binding.codeText1.setText("");
        binding.codeText2.setText("");
        binding.codeText3.setText("");
        binding.codeText4.setText("");
        // 设置第一个 编辑框的默认样式
        // 恢复背景drawable
        binding.codeText1.setBackgroundResource(R.drawable.old_in_share_code_edit_bg);
        // 设置文本颜色为白色
        binding.codeText1.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
        // 设置文本样式为正常
        binding.codeText1.setTypeface(null, Typeface.NORMAL);
        binding.codeText2.setBackgroundResource(R.drawable.old_in_share_code_edit_bg);
        binding.codeText2.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
        binding.codeText2.setTypeface(null, Typeface.NORMAL);
        binding.codeText3.setBackgroundResource(R.drawable.old_in_share_code_edit_bg);
        binding.codeText3.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
        binding.codeText3.setTypeface(null, Typeface.NORMAL);
        binding.codeText4.setBackgroundResource(R.drawable.old_in_share_code_edit_bg);
        binding.codeText4.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
        binding.codeText4.setTypeface(null, Typeface.NORMAL);
        // 重置按钮文本
        binding.confirmButton.setText("立即下载");
    }
    // 第一个编辑框获取焦点监听器
    public void setFirstTextViewFocusListener(OnFocusChangeListener listener) {
        // Only the first box receives this listener; the other three boxes are not given one.
        binding.codeText1.setOnFocusChangeListener(listener);
    }

    // 设置第一个编辑框焦点
    public void setFirstTextViewFocused(boolean focused) {
        // Changes only the background; text, colour and weight are left as they are.
        binding.codeText1.setBackgroundResource(focused ? R.drawable.old_in_share_code_edit_bg_selected : R.drawable.old_in_share_code_edit_bg);
    }

    // 第一个编辑框点击监听器
    public void setFirstTextViewOnClickListener(OnClickListener listener) {
        binding.codeText1.setOnClickListener(listener);
    }

    // 设置输入完成监听器
    public void setOnInputListener(OnInputListener inputListener) {
        // Replaces any earlier listener; null turns off forwarding of confirm clicks.
        onInputListener = inputListener;
    }
    // 设置查询完成监听器
    public void setOnQueryListener(OnQueryListener queryListener) {
        // With null set, reaching four characters notifies nobody.
        onQueryListener = queryListener;
    }

    // 设置确认按钮文本
    public void setConfirmButtonText(String text) {
        // This label lasts only until the next input change, because resetAllEditViews resets it.
        binding.confirmButton.setText(text);
    }

    // 显示应用信息
    public void showAppInfo(String appName, String appVersion, String appSize, String appIconUrl) {
        // 清空现有应用列表
        clearAppInfo();
        // 添加当前应用信息
        addAppInfo(appName, appVersion, appSize, appIconUrl);
    }

    // 删除最后一位输入
    public void postDel() {
        // Empty input returns with no change; otherwise the last character is dropped and the rest
        // redrawn, so "123" becomes "12".
        String code = getCode();
        if (code.length() <= 0) return;
        updateCodeDisplay(code.substring(0, code.length() - 1));
    }

    // 清空所有输入
    public void postClear() {
        // Only resets the boxes and the button label; neither listener is notified.
        resetAllEditViews();
    }

    // 追加一位输入，已满4位时替换最后一位
    public void postKeyCode(String key) {
        String code = getCode();
        // With four characters present the last one is dropped first, so "1234" becomes "123"
        // before being passed with the key to the helper below.
        if (code.length() >= 4) code = code.substring(0, code.length() - 1);
        code = code + key;
        // Redraws only when the result differs from what is shown, so an unchanged result neither
        // resets styles nor fires onQueryComplete again.
        if (!code.equals(getCode())) {
            updateCodeDisplay(code);
        }
    }

    // 更新编辑框显示
    private void updateCodeDisplay(String code) {
        // Redraws from a clean state. Each filled box turns green and bold, and the box after it
        // gets the selected background. For "12", boxes 1 and 2 are green, box 3 is highlighted
        // and box 4 stays default; characters past the fourth are ignored.
        resetAllEditViews();
        if (code.length() >= 1) {
            binding.codeText1.setText(String.valueOf(code.charAt(0)));
            // 恢复背景drawable
            binding.codeText1.setBackgroundResource(R.drawable.old_in_share_code_edit_bg);
            // 设置文本颜色为绿色
            binding.codeText1.setTextColor(ContextCompat.getColor(getContext(),R.color.green));
            // 设置文本样式为加粗
            binding.codeText1.setTypeface(null, Typeface.BOLD);
            binding.codeText2.setBackgroundResource(R.drawable.old_in_share_code_edit_bg_selected);
        }
        if (code.length() >= 2) {
            binding.codeText2.setText(String.valueOf(code.charAt(1)));
            // 恢复默认背景drawable
            binding.codeText2.setBackgroundResource(R.drawable.old_in_share_code_edit_bg);
            // 设置文本颜色为绿色
            binding.codeText2.setTextColor(ContextCompat.getColor(getContext(),R.color.green));
            // 设置文本样式为加粗
            binding.codeText2.setTypeface(null, Typeface.BOLD);
            binding.codeText3.setBackgroundResource(R.drawable.old_in_share_code_edit_bg_selected);
        }
        if (code.length() >= 3) {
            binding.codeText3.setText(String.valueOf(code.charAt(2)));
            // 恢复默认背景drawable
            binding.codeText3.setBackgroundResource(R.drawable.old_in_share_code_edit_bg);
            // 设置文本颜色为绿色
            binding.codeText3.setTextColor(ContextCompat.getColor(getContext(),R.color.green));
            // 设置文本样式为加粗
            binding.codeText3.setTypeface(null, Typeface.BOLD);
            binding.codeText4.setBackgroundResource(R.drawable.old_in_share_code_edit_bg_selected);
        }
        if (code.length() >= 4) {
            binding.codeText4.setText(String.valueOf(code.charAt(3)));
            // 恢复默认背景drawable
            binding.codeText4.setBackgroundResource(R.drawable.old_in_share_code_edit_bg);
            // 设置文本颜色为绿色
            binding.codeText4.setTextColor(ContextCompat.getColor(getContext(),R.color.green));
            // 设置文本样式为加粗
            binding.codeText4.setTypeface(null, Typeface.BOLD);
            // Fires on every redraw that shows four characters, not just the first one.
            if (onQueryListener != null) {
                onQueryListener.onQueryComplete();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A rotation stopped on detach starts again when the view is back on a window.
        if (!adContents.isEmpty()) {
            adHandler.removeCallbacksAndMessages(null);
            startAdRotation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the rotation, so it neither runs nor keeps this view once off a window.
        adHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    // 启动广告轮播
    private void startAdRotation() {
        // With no ads, the first line shows a placeholder and the second is blanked, and nothing
        // is rescheduled.
        if (adContents.isEmpty()) {
            binding.adContentText1.setText("暂无广告");
            binding.adContentText2.setText("");
            return;
        }
        
        // The first transition comes AD_INTERVAL after the call, so the text already shown stays
        // visible for two seconds.
        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!adContents.isEmpty()) {
                    // The two TextViews swap roles each cycle: one receives the next ad and slides
                    // in, while the other slides out.
                    int currentIndex = currentAdIndex;
                    TextView currentTextView = currentTextIndex == 1 ? binding.adContentText1 : binding.adContentText2;
                    TextView nextTextView = currentTextIndex == 1 ? binding.adContentText2 : binding.adContentText1;
                    
                    // 设置下一条广告内容到下一个TextView
                    nextTextView.setText(android.text.Html.fromHtml(adContents.get(currentIndex)));
                    
                    // 设置下一个TextView的初始位置（从下方进入）
                    nextTextView.setTranslationY(20);
                    // The incoming line starts 20 px below and fully transparent. Both animations
                    // last 300 ms, well under the 2000 ms interval, so each finishes before the
                    // next cycle.
                    nextTextView.setAlpha(0f);
                    
                    // 当前TextView向上移出并淡出
                    currentTextView.animate()
                            .translationY(-20)
                            .alpha(0f)
                            .setDuration(300)
                            .start();
                    
                    // 下一个TextView从下方移入并淡入
                    nextTextView.animate()
                            .translationY(0)
                            .alpha(1f)
                            .setDuration(300)
                            .start();
                    
                    // 切换当前显示的TextView索引
                    currentTextIndex = currentTextIndex == 1 ? 2 : 1;
                    
                    // With 3 ads the index runs 0, 1, 2, 0; then the next cycle is scheduled.
                    currentAdIndex = (currentAdIndex + 1) % adContents.size();
                    startAdRotation();
                }
            }
        }, AD_INTERVAL);
    }

    /**
     * Called from the confirm button's click handler when a listener is set.
     */
    public interface OnInputListener {
        // 输入完成回调
        void onComplete();
    }

    /**
     * Called from updateCodeDisplay each time four characters are displayed.
     */
    public interface OnQueryListener {
        // 查询完成回调
        void onQueryComplete();
    }
}
