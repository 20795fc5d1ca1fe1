/*
 * Vertical container that shows a typed code in a TextView next to a confirm button. The text is
 * edited only from outside: postKeyCode appends, postDel removes the last character and postClear
 * empties it, while getCode reads it back. Pressing confirm calls the listener's onComplete if one
 * is set.
 */
package com.app.oldui.my.node.renew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tvzhushou.app.R;
import com.tvzhushou.app.databinding.CodeEditBinding;

public class CodeEditView extends LinearLayout {

    private CodeEditBinding binding;


    private OnInputListener onInputListener;

    public CodeEditView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        // Inflated with this view as parent so the root's layout attributes apply, but not
        // attached, so it is added explicitly; the root must be a RelativeLayout for the binding
        // cast.
        View rootView = LayoutInflater.from(context).inflate(R.layout.old_km_code_edit, this, false);
        addView(rootView);
        // 记录当前查找的控件，找不到时用于报错
        int missingId = R.id.confirmButton;
        Button confirmButton = rootView.findViewById(R.id.confirmButton);
        if (confirmButton != null) {
            missingId = R.id.textView;
            TextView textView = rootView.findViewById(R.id.textView);
            if (textView != null) {
                binding = new CodeEditBinding((RelativeLayout) rootView, confirmButton, textView);
                confirmButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener set, a confirm press is ignored.
                        if (onInputListener == null) {
                            return;
                        }
                        onInputListener.onComplete();
                    }
                });

                // Starts empty, whatever text the layout gives the TextView.
                postClear();
                return;
            }
        }
        String resourceName = rootView.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public interface OnInputListener {

        void onComplete();
    }

    /**
     * 获取卡密
     *
     * @return 卡密
     */
    public String getCode() {
        return binding.textView.getText().toString();
    }

    /**
     * 清空
     */
    public void postClear() {
         binding.textView.setText("");
    }

    public void postDel() {
        StringBuilder data = new StringBuilder(binding.textView.getText().toString());
        // Empty text is a no-op; otherwise only the last character goes, e.g. "123" becomes "12".
        if (data.length() <= 0) {
            return;
        }
        data.delete(data.length() - 1, data.length());
        binding.textView.setText(data.toString());
    }

    public void postKeyCode(String code) {
        // Appends with no length limit, e.g. "12" plus "3" gives "123".
        binding.textView.setText(binding.textView.getText().toString() + code);
    }

    public void setOnInputListener(OnInputListener onInputListener) {
        this.onInputListener = onInputListener;
    }

}
