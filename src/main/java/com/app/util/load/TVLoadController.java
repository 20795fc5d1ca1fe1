/*
 * ILoadController for the TV screens: a state line placed beside the content view, in its parent,
 * stands in for the content while it loads, is empty or failed. On error the line is focusable and
 * a press loads again.
 */
package com.app.util.load;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TVLoadController implements ILoadController {
    private final View content;
    private final TextView stateView;
    private Runnable task;
    private boolean loading;

    public TVLoadController(View content) {
        this.content = content;
        stateView = new TextView(content.getContext());
        stateView.setGravity(Gravity.CENTER);
        stateView.setVisibility(View.GONE);
        stateView.setOnClickListener(v -> load());
        ViewGroup parent = (ViewGroup) content.getParent();
        if (parent != null) {
            parent.addView(stateView, parent.indexOfChild(content) + 1, content.getLayoutParams());
        }
    }

    @Override
    public void setLoadTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void load() {
        if (task != null) {
            task.run();
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void showLoading() {
        show(true, "加载中…", false);
    }

    @Override
    public void showSuccess(String text) {
        loading = false;
        stateView.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEmpty(String text) {
        show(false, text == null ? "暂无内容" : text, false);
    }

    @Override
    public void showError(String text) {
        show(false, text == null ? "加载失败，按确定键重试" : text, true);
    }

    private void show(boolean loading, String text, boolean retry) {
        this.loading = loading;
        content.setVisibility(View.GONE);
        stateView.setText(text);
        stateView.setFocusable(retry);
        stateView.setVisibility(View.VISIBLE);
        if (retry) {
            stateView.requestFocus();
        }
    }
}
