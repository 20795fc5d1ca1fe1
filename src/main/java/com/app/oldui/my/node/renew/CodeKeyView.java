/*
 * Builds an on-screen keypad of ten digit keys plus clear and delete keys, and reports presses to
 * a single OnKeyListener. Every digit key reports its own label text through onKeyDown, the clear
 * key calls onKeyClear and the delete key calls onKeyDel. The binding is created only when all
 * twelve views are found; the click listeners and focus links are set up only after that, because
 * both read the binding. The focus links let left and right D-pad moves wrap around within each
 * row of three keys.
 */
package com.app.oldui.my.node.renew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tvzhushou.app.R;
import com.tvzhushou.app.databinding.CodeKeyBinding;

public class CodeKeyView extends LinearLayout {

    /**
     * Assigned only after all twelve views are found; the constructor throws before this point
     * otherwise.
     */
    private CodeKeyBinding binding;

    /**
     * Null until setOnKeyListener is called; presses made before that are dropped.
     */
    private OnKeyListener onKeyListener;

    public CodeKeyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        // Inflated without a parent, so the root's own layout_width and layout_height are not
        // applied; addView then gives it this LinearLayout's default layout params.
        View rootView = LayoutInflater.from(context).inflate(R.layout.old_km_code_key, null, false);
        // 记录当前查找的控件，找不到时用于报错
        int missingId = R.id.clearTextView;
        // Lookups run in the order clear, delete, then 0 to 9, with missingId moved forward before
        // each one, so the exception names the first view that is absent.
        TextView clearKey = rootView.findViewById(R.id.clearTextView);
        if (clearKey != null) {
            missingId = R.id.delTextView;
            TextView delKey = rootView.findViewById(R.id.delTextView);
            if (delKey != null) {
                missingId = R.id.textView0;
                TextView key0 = rootView.findViewById(R.id.textView0);
                if (key0 != null) {
                    missingId = R.id.textView1;
                    TextView key1 = rootView.findViewById(R.id.textView1);
                    if (key1 != null) {
                        missingId = R.id.textView2;
                        TextView key2 = rootView.findViewById(R.id.textView2);
                        if (key2 != null) {
                            missingId = R.id.textView3;
                            TextView key3 = rootView.findViewById(R.id.textView3);
                            if (key3 != null) {
                                missingId = R.id.textView4;
                                TextView key4 = rootView.findViewById(R.id.textView4);
                                if (key4 != null) {
                                    missingId = R.id.textView5;
                                    TextView key5 = rootView.findViewById(R.id.textView5);
                                    if (key5 != null) {
                                        missingId = R.id.textView6;
                                        TextView key6 = rootView.findViewById(R.id.textView6);
                                        if (key6 != null) {
                                            missingId = R.id.textView7;
                                            TextView key7 = rootView.findViewById(R.id.textView7);
                                            if (key7 != null) {
                                                missingId = R.id.textView8;
                                                TextView key8 = rootView.findViewById(R.id.textView8);
                                                if (key8 != null) {
                                                    missingId = R.id.textView9;
                                                    TextView key9 = rootView.findViewById(R.id.textView9);
                                                    if (key9 != null) {
                                                        // The layout's root must be a LinearLayout, or this
                                                        // cast throws.
                                                        LinearLayout rootLayout = (LinearLayout) rootView;
                                                        binding = new CodeKeyBinding(rootLayout, clearKey, delKey,
                                                                key0, key1, key2, key3, key4, key5, key6, key7, key8,
                                                                key9);
                                                        // Listeners and focus links are set only after the
                                                        // binding exists, since both methods read it.
                                                        addView(rootLayout);
                                                        initOnClickListener();
                                                        setupFocusLoop();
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
        }
        String message = "Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId));
        throw new NullPointerException(message);
    }

    private void initOnClickListener() {

        // One listener is shared by all digit keys and sends the pressed view's displayed text, so
        // the reported code is whatever label the layout gives that key, e.g. a key showing "7"
        // reports "7".
        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onKeyListener != null) {
                    // The cast holds because only TextView keys receive this listener.
                    onKeyListener.onKeyDown(((TextView) v).getText().toString());
                }
            }
        };
        binding.key0.setOnClickListener(onClickListener);
        binding.key1.setOnClickListener(onClickListener);
        binding.key2.setOnClickListener(onClickListener);
        binding.key3.setOnClickListener(onClickListener);
        binding.key4.setOnClickListener(onClickListener);
        binding.key5.setOnClickListener(onClickListener);
        binding.key6.setOnClickListener(onClickListener);
        binding.key7.setOnClickListener(onClickListener);
        binding.key8.setOnClickListener(onClickListener);
        binding.key9.setOnClickListener(onClickListener);
        binding.key0.setOnClickListener(onClickListener);
        // Clear and delete get their own listeners and send no text.
        binding.clearKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onKeyListener != null) {
                    onKeyListener.onKeyClear();
                }
            }
        });
        binding.delKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onKeyListener != null) {
                    onKeyListener.onKeyDel();
                }
            }
        });
    }

    /**
     * Each row forms a left-right loop: 1-2-3, 4-5-6, 7-8-9 and clear-0-delete. For example, right
     * from 3 goes to 1 and left from 1 goes to 3. Only left and right targets are set, so up and
     * down use the default focus search.
     */
    private void setupFocusLoop() {
        binding.key1.setNextFocusLeftId(R.id.textView3);
        binding.key1.setNextFocusRightId(R.id.textView2);

        binding.key2.setNextFocusLeftId(R.id.textView1);
        binding.key2.setNextFocusRightId(R.id.textView3);

        binding.key3.setNextFocusLeftId(R.id.textView2);
        binding.key3.setNextFocusRightId(R.id.textView1);

        binding.key4.setNextFocusLeftId(R.id.textView6);
        binding.key4.setNextFocusRightId(R.id.textView5);

        binding.key5.setNextFocusLeftId(R.id.textView4);
        binding.key5.setNextFocusRightId(R.id.textView6);

        binding.key6.setNextFocusLeftId(R.id.textView5);
        binding.key6.setNextFocusRightId(R.id.textView4);

        binding.key7.setNextFocusLeftId(R.id.textView9);
        binding.key7.setNextFocusRightId(R.id.textView8);

        binding.key8.setNextFocusLeftId(R.id.textView7);
        binding.key8.setNextFocusRightId(R.id.textView9);

        binding.key9.setNextFocusLeftId(R.id.textView8);
        binding.key9.setNextFocusRightId(R.id.textView7);

        // Bottom row order is clear, 0, delete: right from clear reaches 0, right from 0 reaches
        // delete and right from delete wraps back to clear.
        binding.clearKey.setNextFocusLeftId(R.id.delTextView);
        binding.clearKey.setNextFocusRightId(R.id.textView0);

        binding.key0.setNextFocusLeftId(R.id.clearTextView);
        binding.key0.setNextFocusRightId(R.id.delTextView);

        binding.delKey.setNextFocusLeftId(R.id.textView0);
        binding.delKey.setNextFocusRightId(R.id.clearTextView);
    }

    /**
     * Callbacks for keypad presses; onKeyDown receives the pressed digit key's label text.
     */
    public interface OnKeyListener {

        void onKeyDel();

        void onKeyClear();

        void onKeyDown(String code);
    }

    /**
     * Replaces any earlier listener; passing null stops all reports.
     */
    public void setOnKeyListener(OnKeyListener onKeyListener) {
        this.onKeyListener = onKeyListener;
    }
}
