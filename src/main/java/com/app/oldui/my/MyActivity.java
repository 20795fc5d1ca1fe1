/*
 * The account screen: the sign-in page while no one is signed in (or when a caller asks for it
 * with needLogin), otherwise the signed-in user's page. switchFragment swaps the page shown.
 */
package com.app.oldui.my;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.app.base.activity.BaseActivity;
import com.app.oldui.my.node.my.MyFragment;
import com.app.oldui.my.node.password.PasswordFragment;
import com.app.util.ToolUtils;

public class MyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            boolean needLogin = getIntent().getBooleanExtra("needLogin", false);
            switchFragment(needLogin || !ToolUtils.isLogin(this) ? new PasswordFragment() : new MyFragment());
        }
    }

    public void switchFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }
}
