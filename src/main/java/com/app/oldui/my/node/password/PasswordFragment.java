/*
 * Inflates the password-login layout, checks that each required child view exists, and wraps them
 * in a PasswordBinding that the fragment keeps. Once the view exists, it registers a back-view
 * observer and a LoginDivision on the fragment's distributed lifecycle, handing them the title's
 * back view and the account and password fields, then sets the title text. onCreateView must run
 * before onViewCreated, because the binding field is only assigned there.
 */
package com.app.oldui.my.node.password;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.base.BaseFragment;
import com.app.base.activity.division.BackViewDivision;
import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.oldui.my.node.password.division.LoginDivision;
import com.tvzhushou.app.R;
import com.tvzhushou.app.databinding.PasswordBinding;
import com.tvzhushou.app.databinding.TitleBinding;

/**
 * 密码登录
 */
public class PasswordFragment extends BaseFragment {

    /**
     * Assigned only in onCreateView; onViewCreated and initView both dereference it, so reading it
     * before the view is created gives a null reference.
     */
    private PasswordBinding binding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent and not attached, so the root is returned as is; it is later
        // cast to LinearLayout, so the layout's top element must be one or a ClassCastException
        // follows.
        View rootView = getLayoutInflater().inflate(R.layout.old_password_login, null, false);
        // 记录当前查找的控件，找不到时用于报错
        int missingId = R.id.accountEditText;
        // Views are looked up in a fixed order, and missingId is moved forward just before each
        // lookup, so the exception names the first view not found; for example, if the account
        // field exists but contentLayout does not, the message names contentLayout.
        EditText accountEditText = rootView.findViewById(R.id.accountEditText);
        if (accountEditText != null) {
            missingId = R.id.contentLayout;
            FrameLayout contentLayout = rootView.findViewById(R.id.contentLayout);
            if (contentLayout != null) {
                missingId = R.id.passwordEditText;
                EditText passwordEditText = rootView.findViewById(R.id.passwordEditText);
                if (passwordEditText != null) {
                    missingId = R.id.title;
                    View titleView = rootView.findViewById(R.id.title);
                    if (titleView != null) {
                        TitleBinding title = TitleBinding.bind(titleView);
                        LinearLayout rootLayout = (LinearLayout) rootView;
                        binding = new PasswordBinding(rootLayout, accountEditText, contentLayout, passwordEditText, title);
                        return rootLayout;
                    }
                }
            }
        }
        // getResourceName yields the full "package:type/name" form of the id, which makes the
        // error point at the exact view in the layout.
        String message = "Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId));
        throw new NullPointerException(message);
    }

    /**
     * 初始化数据
     */
    private void initData() {

    }

    /**
     * 初始化界面
     */
    private void initView() {
        binding.title.titleText.setText("个人中心");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both observers are built from views in the binding, so this must run after onCreateView
        // has set it.
        DistributeLifecycleEventObserver[] observers = {
                new BackViewDivision(binding.title.backView),
                new LoginDivision(binding.accountEditText, binding.passwordEditText),
        };

        for (DistributeLifecycleEventObserver observer : observers) {
            getDistributeLifecycle().addObserver(observer);
        }

        // initView only sets the title text here; initData is currently empty.
        initView();
        initData();
    }

}
