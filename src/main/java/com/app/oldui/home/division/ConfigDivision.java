/*
 * On creation of the observed home activity, checks that the server address in
 * HawkConfig.CONFIG.www is set. If it is not, shows a tip dialog that the user cannot dismiss by
 * cancelling.
 */
package com.app.oldui.home.division;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;

import android.app.Dialog;
import android.text.TextUtils;

import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.oldui.home.HomeActivity;
import com.app.util.AppDialog;
import com.app.util.HawkConfig;

public class ConfigDivision extends DistributeLifecycleEventObserver {
    private HomeActivity activity;

    private void initData() {
        testConfig();
    }

    private void testConfig() {
        // A value of only spaces counts as missing: "  " trims to "" and triggers the dialog, the
        // same as null.
        if(HawkConfig.CONFIG.www==null||TextUtils.isEmpty(HawkConfig.CONFIG.www.trim())){
            Dialog dialog = AppDialog.tip(activity,"配置提示","服务器配置未初始化！请检查网络连接后重启应用。","确定",null);
            // The returned dialog may be null, so it is checked before being made non-cancelable,
            // which stops back or outside taps from closing it.
            if(dialog!=null) dialog.setCancelable(false);
        }
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event){
            case ON_CREATE:
                // The source is cast to HomeActivity, so this observer must only be attached to
                // that activity; other events are ignored.
                activity = (HomeActivity) source;
                initData();
                break;
            default:
                break;
        }
    }
}
