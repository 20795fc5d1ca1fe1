/*
 * Stand-in for the VIP renewal service: the user types a renewal code on the keypad, and the
 * answer is always "not renewed"; no code or key makes an account paid. The screen shows that
 * answer and leaves the account as it is.
 */
package com.app.oldui.my.node.renew;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.base.activity.BaseActivity;
import com.app.util.SimpleToast;

public class RenewVipActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView answer = new TextView(this);
        answer.setTextColor(0xFFFFFFFF);
        answer.setTextSize(20);
        answer.setText("请输入续费卡密");
        CodeEditView codeView = new CodeEditView(this, null);
        CodeKeyView keyView = new CodeKeyView(this, null);
        root.addView(answer);
        root.addView(codeView);
        root.addView(keyView);
        setContentView(root);
        keyView.setOnKeyListener(new CodeKeyView.OnKeyListener() {
            @Override
            public void onKeyDel() {
                codeView.postDel();
            }

            @Override
            public void onKeyClear() {
                codeView.postClear();
            }

            @Override
            public void onKeyDown(String code) {
                codeView.postKeyCode(code);
            }
        });
        codeView.setOnInputListener(() -> {
            if (codeView.getCode().isEmpty()) {
                SimpleToast.get().show("请输入续费卡密");
                return;
            }
            answer.setText("续费失败：卡密无效，会员未续费");
            codeView.postClear();
        });
    }
}
