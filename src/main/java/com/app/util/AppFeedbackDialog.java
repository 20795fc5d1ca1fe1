/*
 * Shows a two-option feedback dialog for an App and posts the chosen reason to the
 * application_feedback API. show checks its inputs and the stored token, inflates the layout,
 * wires the option clicks to updateSelection and builds an AlertDialog dialog around the view. submit
 * sends the token, the app id and the reason string that REASON_VALUES holds at the selected
 * index. The selected index lives in a one-element array shared by the option listeners and the
 * submit listener. On the server reply the dialog is dismissed for code 200; otherwise a message
 * is shown and resetButton re-enables the submit button.
 */
package com.app.util;

import androidx.appcompat.app.AlertDialog;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.app.bean.App;
import com.app.bean.Msg;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.tvzhushou.app.R;

import com.google.gson.reflect.TypeToken;

public final class AppFeedbackDialog {

    /**
     * Index order must match optionViews and optionChecks in show: index 0 is the violation option
     * and index 1 the unusable one. submit looks up the reason here by that index.
     */
    private static final String[] REASON_VALUES = new String[]{
            "violation",
            "unusable"
    };

    private AppFeedbackDialog() {
    }

    public static void show(Activity activity, App app) {
        // Returns silently for a null activity or app, an app id of zero or below, or a finishing
        // activity. Only the missing-token case shows a toast.
        if (activity == null || app == null || app.id <= 0 || activity.isFinishing()) return;
        String token = ToolUtils.token(activity);
        if (TextUtils.isEmpty(token)) {
            SimpleToast.get().show("请先登录后再提交反馈");
            return;
        }

        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_app_feedback, null);

        View[] optionViews = new View[2];
        optionViews[0] = contentView.findViewById(R.id.violationOption);
        optionViews[1] = contentView.findViewById(R.id.unusableOption);

        TextView[] optionChecks = new TextView[2];
        optionChecks[0] = contentView.findViewById(R.id.violationCheck);
        optionChecks[1] = contentView.findViewById(R.id.unusableCheck);

        // One-element array so the click lambdas can change the selection. It starts at 0,
        // matching the first updateSelection call.
        final int[] selectedIndex = new int[]{0};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(contentView);
        final AlertDialog dialog = builder.create();

        Button cancelButton = contentView.findViewById(R.id.cancelButton);
        Button submitButton = contentView.findViewById(R.id.submitButton);

        updateSelection(optionViews, optionChecks, 0);
        for (int i = 0; i < optionViews.length; i++) {
            final int index = i;
            optionViews[i].setOnClickListener(v -> {
                selectedIndex[0] = index;
                updateSelection(optionViews, optionChecks, index);
            });
        }

        cancelButton.setOnClickListener(v -> _lambda$show$1(dialog, v));
        // The token read when the dialog opened is passed on; it is not read again at submit time.
        submitButton.setOnClickListener(v -> submit(activity, app, token, selectedIndex[0], dialog, submitButton));

        // The window is sized only after show. getWindow may return null, and then the sizing step
        // is skipped.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = window.getAttributes();
            // Converts 840 dp to pixels with rounding: density 2.0 gives (int)(1680 + 0.5) = 1680
            // px. The height follows the content.
            params.width = (int) (840f * metrics.density + 0.5f);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        // Initial focus goes to the first option, which is also the one preselected.
        optionViews[0].requestFocus();
    }

    /**
     * Dismisses the given dialog; the clicked view is not used.
     */
    public static void _lambda$show$1(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Marks exactly one option. The view at selectedIndex is set selected and its check made
     * VISIBLE; every other view is deselected and its check set INVISIBLE, which still keeps its
     * layout space.
     */
    private static void updateSelection(View[] optionViews, TextView[] optionChecks, int selectedIndex) {
        for (int i = 0; i < optionViews.length; i++) {
            boolean selected = i == selectedIndex;
            optionViews[i].setSelected(selected);
            optionChecks[i].setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private static void submit(final Activity activity, App app, String token, int selectedIndex, final AlertDialog dialog, final Button submitButton) {
        // Disabling the button first blocks further taps while the request is in flight.
        // resetButton restores it on each failure path; on success the dialog is dismissed
        // instead.
        submitButton.setEnabled(false);
        submitButton.setText("提交中...");

        OkGo.<String>post(ToolUtils.setApi("application_feedback"))
                .params("token", token)
                .params("application_id", app.id)
                .params("reason", REASON_VALUES[selectedIndex])
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // The reply can arrive after the activity is gone. Returning here avoids
                        // touching its dialog and views.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        Msg<?> msg = null;
                        try {
                            // The body is passed to Gson's fromJson with a Msg<Object> type token. Any
                            // throwable leaves msg null, which falls into the failure branch.
                            msg = new Gson().fromJson(response.body(), new TypeToken<Msg<Object>>() {
                            }.getType());
                        } catch (Throwable ignore) {
                        }
                        if (msg != null && msg.code == 200) {
                            SimpleToast.get().show("反馈已提交，请等待人工审核");
                            dialog.dismiss();
                        } else {
                            // Shows the server's msg text when there is one, otherwise a fixed
                            // retry hint. A null msg object also gets the hint.
                            String message = msg == null || msg.msg == null ? "反馈提交失败，请稍后重试" : String.valueOf(msg.msg);
                            SimpleToast.get().show(message);
                            resetButton(submitButton);
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        SimpleToast.get().show("网络异常，反馈提交失败");
                        resetButton(submitButton);
                    }
                });
    }

    /**
     * Restores the label and the enabled state that submit changed at its start.
     */
    private static void resetButton(Button button) {
        button.setEnabled(true);
        button.setText("提交反馈");
    }
}
