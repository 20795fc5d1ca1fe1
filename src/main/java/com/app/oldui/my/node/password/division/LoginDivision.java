/*
 * Drives password login for the fragment. On ON_CREATE it keeps the lifecycle source as the
 * fragment, builds a non-cancelable loading dialog and listens for Enter on the password field.
 * Enter with an empty password shows a toast; otherwise it hides the keyboard, clears the field
 * and passes the account text and the captured password to CodeLogin. CodeLogin's callbacks
 * dismiss the dialog and then either toast the failure tip or set RESULT_OK and switch the host
 * MyActivity to a MyFragment, doing nothing at all once the fragment has no activity.
 */
package com.app.oldui.my.node.password.division;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.oldui.my.MyActivity;
import com.app.oldui.my.node.login.division.CodeLogin;
import com.app.oldui.my.node.my.MyFragment;
import com.app.oldui.my.node.password.PasswordFragment;
import com.app.util.AppDialog;
import com.app.util.SimpleToast;

public class LoginDivision extends DistributeLifecycleEventObserver {


    /**
     * Set only on ON_CREATE; initView and login both dereference it, so ON_CREATE from a
     * PasswordFragment source must arrive before any other use.
     */
    private PasswordFragment fragment;
    private EditText accountEditText;
    private EditText passwordEditText;
    private AppDialog.Loading progressDialog;


    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Only ON_CREATE is handled and all other events are ignored; the cast throws
        // ClassCastException if this observer is registered on any owner other than a
        // PasswordFragment.
        switch (event) {
            case ON_CREATE: {
                fragment = (PasswordFragment) source;
                initView();
                initData();
            }

        }
    }

    public LoginDivision(EditText accountEditText, EditText passwordEditText) {
        this.accountEditText = accountEditText;
        this.passwordEditText = passwordEditText;
    }

    private void initView() {
        // Built with the fragment's activity at ON_CREATE, shown when a login starts and dismissed
        // in either CodeLogin callback.
        progressDialog = new AppDialog.Loading(fragment.getActivity());
        progressDialog.setMessage("请稍候");
        progressDialog.setCancelable(false);
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the Enter key is handled here; an empty password is refused with a toast
                // and the key is consumed, so nothing else reacts to it.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String password = passwordEditText.getText().toString();
                    if (TextUtils.isEmpty(password)) {
                        SimpleToast.get().show("请输入密码");
                        return true;
                    }
                    // 隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    v.clearFocus();
                    // The password has already been copied into a local, so clearing the field
                    // does not affect what login receives.
                    passwordEditText.getText().clear();
                    // 进行登录操作
                    login(password);
                    return true;
                }
                // Returning false for every other key lets the EditText process it normally.
                return false;
            }
        });
        // Puts initial focus on the account field.
        accountEditText.requestFocus();
    }

    /**
     * 数据初始化
     */
    private void initData(){

    }


    /**
     * 登录
     */
    private void login(String password) {

        progressDialog.show();

        // The account text is read at login time and is not checked for emptiness; only the
        // password is.
        CodeLogin codeLogin = new CodeLogin(fragment.getContext(),
                accountEditText.getText().toString(),
                password);
        codeLogin.setOnListener(new CodeLogin.OnListener() {
            @Override
            public void onFail(String tips) {
                Activity activity = fragment.getActivity();
                // With no activity the fragment is detached, so the dialog and toast are left
                // untouched.
                if (activity == null) {
                    return;
                }
                progressDialog.dismiss();
                SimpleToast.get().show(tips);
            }

            @Override
            public void onSuccess() {
                Activity activity = fragment.getActivity();
                if (activity == null) {
                    return;
                }
                // The result is set before the fragment switch; the cast below assumes the host
                // activity is a MyActivity.
                activity.setResult(Activity.RESULT_OK);
                progressDialog.dismiss();
                ((MyActivity) activity).switchFragment(new MyFragment());
            }
        });
        codeLogin.login();
    }
}
