/*
 * The user strip of the account page: shows the account and its VIP expiry from the server, and
 * signs out from the exit button, going back to the sign-in page. The figures are read again when
 * a screen opened from here (renewal) returns.
 */
package com.app.oldui.my.node.my.division;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.bean.User;
import com.app.oldui.my.MyActivity;
import com.app.oldui.my.node.password.PasswordFragment;
import com.app.util.HawkConfig;
import com.app.util.SharedPreferencesUtils;
import com.app.util.ToolUtils;
import com.app.util.http.ApiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Observes the host fragment's lifecycle and does all its setup at ON_CREATE, so until then
 * fragment is null and the exit button has no listener. onActivityResult is not a lifecycle
 * callback, so it runs only when something forwards the fragment's result to it.
 */
public class InfoDivision extends DistributeLifecycleEventObserver {
    private final LinearLayout userInfoLayout;
    private final View contentLayout;
    private final View exitButton;
    private final TextView infoText;
    private Fragment fragment;

    public InfoDivision(LinearLayout userInfoLayout, View contentLayout, View exitButton) {
        this.userInfoLayout = userInfoLayout;
        this.contentLayout = contentLayout;
        this.exitButton = exitButton;
        // The text view is built in code and inserted at index 0, so it sits above whatever the
        // layout already holds.
        infoText = new TextView(userInfoLayout.getContext());
        infoText.setTextColor(0xFFFFFFFF);
        infoText.setTextSize(18);
        userInfoLayout.addView(infoText, 0);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            // The owner is cast to Fragment, so attaching this observer to any other kind of
            // LifecycleOwner throws ClassCastException here.
            fragment = (Fragment) source;
            exitButton.setOnClickListener(v -> logout());
            loadInfo();
        }
    }

    /**
     * Both requestCode and resultCode are ignored, so any returning screen triggers a fresh load,
     * including a cancelled one.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        loadInfo();
    }

    private void logout() {
        // Removes the token and user id, and resets the cached expiry to 0 so isVipValidCached
        // turns false, because 0 is never later than now. The page switches only when the host
        // activity is MyActivity; otherwise the data is cleared and the page stays.
        SharedPreferencesUtils data = new SharedPreferencesUtils(fragment.requireContext());
        data.remove(HawkConfig.KEY_TOKEN);
        data.remove(HawkConfig.KEY_USER_ID);
        ToolUtils.cacheVipExpire(fragment.requireContext(), 0);
        if (fragment.getActivity() instanceof MyActivity) {
            ((MyActivity) fragment.getActivity()).switchFragment(new PasswordFragment());
        }
    }

    private void loadInfo() {
        // The application context is taken so the background thread holds no reference to the
        // fragment's activity. requireContext throws if the fragment is detached, but this method
        // only runs after ON_CREATE.
        final Context context = fragment.requireContext().getApplicationContext();
        final String token = ToolUtils.token(context);
        infoText.setText("加载中...");
        // The network call runs off the main thread. Any exception leaves user null, which shows
        // the failure text. The cache is written only on success, so a failed load keeps the
        // previous expiry.
        new Thread(() -> {
            User user = null;
            try {
                user = ApiUtils.my(token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final User result = user;
            if (result != null) {
                ToolUtils.cacheVipExpire(context, result.vip);
            }
            // Views may only be touched on the main thread, so the result is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> showInfo(result));
        }).start();
    }

    private void showInfo(User user) {
        if (user == null) {
            infoText.setText("用户信息获取失败");
            return;
        }
        // vip is in epoch seconds and is compared with now in seconds; vip = 0 shows as expired.
        // It is multiplied by 1000 for Date, and the date is formatted in the device's default
        // time zone.
        String vip = user.vip > System.currentTimeMillis() / 1000L
                ? "会员到期: " + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(user.vip * 1000L))
                : "会员已过期";
        infoText.setText("用户ID: " + user.id + "    " + vip);
        // Only a successful load makes the content visible; a failure leaves its visibility as it
        // was.
        contentLayout.setVisibility(View.VISIBLE);
    }
}
