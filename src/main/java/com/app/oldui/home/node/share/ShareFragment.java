/*
 * Hosts the share-code page. onDemandCreateView inflates the layout and builds the binding, then
 * onDemandViewCreated registers an AcceptDivision on the fragment's distribute lifecycle, starts
 * the middle ad text and installs a global-layout listener. On each layout pass that listener
 * checks keyView visibility. While the pad shows, it moves the bottom ad from codeView into
 * rootLayout above the pad and shrinks the top padding, title and middle ad text until the content
 * fits. While the pad is hidden, it puts the ad back, undoes the shrink and animates contentArea
 * larger toward the bottom gap. Fields keep the original sizes and the ad's original position so
 * each change can be undone. The listener is removed when the view is destroyed.
 */
package com.app.oldui.home.node.share;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.base.DemandLoadViewPagerFragment;
import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.oldui.home.node.share.view.MiddleAdManager;
import com.app.oldui.home.node.share.view.ShareCodeEditView;
import com.app.oldui.home.node.share.view.ShareCodeKeyView;
import com.app.oldui.home.node.share.view.ShareLinearLayout;
import com.tvzhushou.app.R;

import com.tvzhushou.app.databinding.OldShareFragmentBinding;

public class ShareFragment extends DemandLoadViewPagerFragment {

    /**
     * Public; assigned in onDemandViewCreated, so it is null before the view has been created.
     */
    public AcceptDivision acceptDivision;

    /**
     * Assigned only after every required view is found in onDemandCreateView.
     */
    private OldShareFragmentBinding binding;

    /**
     * Shrink factor last passed to applyContentScale; 1 means unscaled, and values applied while
     * the pad is shown stay at or above 0.55.
     */
    private float contentScale = 1.f;
    /**
     * Negative values mean the original sizes are not recorded yet; the first applyContentScale
     * call fills all three.
     */
    private int basePaddingTop = -1;
    private float baseTitlePx = -1f;
    private float baseAdPx = -1f;

    // 键盘收起时内容区静默放大的参数
    private static final int IDLE_BOTTOM_GAP_DP = 12;      // 放大时底部保留的间距(dp)
    /**
     * Upper bound for the idle upscale; the lower bound is 1, so idle scaling never shrinks the
     * content.
     */
    private static final float IDLE_MAX_UPSCALE = 1.6f;    // 放大比例上限

    private View bottomAdView;                  // 底部广告(来自 codeView)
    /**
     * Saved original parent, index and LayoutParams let restoreBottomAd put the ad back exactly
     * where it came from.
     */
    private ViewGroup.LayoutParams bottomAdOriginalLp;
    private ViewGroup bottomAdOriginalParent;
    private int bottomAdOriginalIndex = -1;
    private boolean adMoved = false;            // 是否已挪到 rootLayout(键盘上方)

    /**
     * The initial -1 never matches a computed target, so the first applyIdleScale call always
     * starts an animation.
     */
    private float idleScaleTarget = -1f;        // 静默放大的当前目标比例(-1=未应用)

    /**
     * The listener initAdaptiveContent installs; onDestroyView removes it again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener adaptiveContentListener;

    /**
     * 键盘弹出时缩小内容并挪动底部广告；键盘收起时恢复并静默放大内容区
     */
    private void initAdaptiveContent() {
        binding.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                adaptiveContentListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on every layout pass, including ones caused by its own changes;
                        // adMoved, the idleScaleTarget comparison and the 0.01 threshold keep
                        // repeated passes from applying the same change again.
                        boolean keyVisible = binding.keyView.getVisibility() == View.VISIBLE;
                        if (!keyVisible) {
                            // 键盘收起：放回底部广告，恢复原比例，再静默放大
                            restoreBottomAd();
                            // The shrink is reset only if one was applied, so a hidden pad at
                            // scale 1 causes no extra relayout.
                            if (contentScale != 1.f) {
                                applyContentScale(1.f);
                            }
                            applyIdleScale(true);
                            return;
                        }
                        // 键盘弹出：取消静默放大，把底部广告挪到键盘上方，内容放不下时按比例缩小
                        applyIdleScale(false);
                        moveBottomAdAboveKeyboard();
                        // 内容区可用高度
                        View cv = binding.contentArea;
                        int avail = cv.getHeight();
                        // Zero height means contentArea is not laid out yet; the next layout pass
                        // tries again.
                        if (avail <= 0) return;
                        // 测量内容实际需要的高度
                        cv.measure(
                                View.MeasureSpec.makeMeasureSpec(cv.getWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int natural = cv.getMeasuredHeight();
                        // If the content fits, the current scale is kept, so a shrink applied
                        // earlier is not undone while the pad stays open.
                        if (natural <= avail) return;
                        // 可缩部分：标题、中部广告和顶部留白
                        int titleH = binding.titleText.getHeight();
                        int adH = binding.middleAdContainer.getHeight();
                        float paddingTop = cv.getPaddingTop();
                        // Only these three heights shrink, so the whole overflow is charged to
                        // them; a zero total leaves nothing to scale.
                        float denom = titleH + adH + paddingTop;
                        if (denom <= 0) return;
                        float outerExcess = natural - avail;
                        // Example: natural 900, avail 800, title 60 + ad 100 + padding 40 = 200
                        // gives 100/200 = 0.5, capped to 0.45, so a scale of 1 becomes 0.55; an
                        // overflow of 40 gives 0.2 and a scale of 0.8.
                        float ratioNeeded = outerExcess / denom;
                        // 单次最多缩小45%，整体比例不低于0.55
                        ratioNeeded = Math.min(ratioNeeded, 0.45f);
                        // The new scale multiplies the current one, so shrinks from successive
                        // passes compound until the floor.
                        float newScale = contentScale * (1f - ratioNeeded);
                        if (newScale < 0.55f) newScale = 0.55f;
                        // Changes of 0.01 or less are skipped to stop layout passes repeating over
                        // tiny differences.
                        if (Math.abs(newScale - contentScale) > 0.01f) {
                            applyContentScale(newScale);
                        }
                    }
                }
        );
    }

    // 键盘弹出时把底部广告从原父布局移到 rootLayout 内键盘之上，并记录原位置；已挪过则不重复处理
    private void moveBottomAdAboveKeyboard() {
        // Runs at most once per pad opening; restoreBottomAd clears the flag.
        if (adMoved) return;
        if (bottomAdView == null) {
            bottomAdView = binding.codeView.getBottomAdView();
        }
        if (bottomAdView == null) return;
        ViewGroup parent = (ViewGroup) bottomAdView.getParent();
        ViewGroup root = binding.rootLayout;
        // With no parent, or with the ad already in rootLayout, nothing is saved and adMoved stays
        // false.
        if (parent == null || parent == root) return;
        // 暂存原位(父 + 索引 + 原 LayoutParams)
        bottomAdOriginalParent = parent;
        bottomAdOriginalIndex = parent.indexOfChild(bottomAdView);
        bottomAdOriginalLp = bottomAdView.getLayoutParams();
        parent.removeView(bottomAdView);
        // 插到键盘之前，找不到键盘时放到末尾
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Four dp rounded to pixels; for example density 2.75 gives 11 + 0.5, cast to 11.
        lp.bottomMargin = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
        int keyIndex = root.indexOfChild(binding.keyView);
        // Inserting at keyView's own index puts the ad directly above the pad, since keyView moves
        // down by one.
        int insertAt = keyIndex >= 0 ? keyIndex : root.getChildCount();
        root.addView(bottomAdView, insertAt, lp);
        adMoved = true;
    }

    // 键盘收起时把底部广告放回原位置
    private void restoreBottomAd() {
        if (!adMoved) return;
        if (bottomAdView == null || bottomAdOriginalParent == null) return;
        binding.rootLayout.removeView(bottomAdView);
        // The index is clamped in case the original parent has fewer children now; for example a
        // saved index of 3 with 2 children inserts at 2.
        int idx = Math.min(bottomAdOriginalIndex, bottomAdOriginalParent.getChildCount());
        bottomAdOriginalParent.addView(bottomAdView, idx, bottomAdOriginalLp);
        adMoved = false;
    }

    @Override
    public View onDemandCreateView() {
        // Inflated without a parent; the root is later cast to LinearLayout for the binding.
        View rootView = getLayoutInflater().inflate(R.layout.old_share_fragment, null, false);
        // id keeps the last ID looked up, so when a lookup fails the exception names the first
        // missing view.
        int id;
        id = R.id.codeView;
        ShareCodeEditView codeView = rootView.findViewById(id);
        if (codeView != null) {
            id = R.id.contentArea;
            ShareLinearLayout contentArea = rootView.findViewById(id);
            if (contentArea != null) {
                id = R.id.keyView;
                ShareCodeKeyView keyView = rootView.findViewById(id);
                if (keyView != null) {
                    id = R.id.middleAdContainer;
                    LinearLayout middleAdContainer = rootView.findViewById(id);
                    if (middleAdContainer != null) {
                        id = R.id.middleAdContentText;
                        TextView middleAdContentText = rootView.findViewById(id);
                        if (middleAdContentText != null) {
                            id = R.id.titleText;
                            TextView titleText = rootView.findViewById(id);
                            if (titleText != null) {
                                // Building the binding requires the layout root to be a
                                // LinearLayout; otherwise the cast throws.
                                binding = new OldShareFragmentBinding((LinearLayout) rootView, codeView, contentArea, keyView, middleAdContainer, middleAdContentText, titleText);
                                return rootView;
                            }
                        }
                    }
                }
            }
        }
        String message = "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id));
        throw new NullPointerException(message);
    }

    // 按比例缩放内容区顶部留白、标题和中部广告文字；首次调用时记录原始尺寸
    private void applyContentScale(float scale) {
        View content = binding.contentArea;
        // Base sizes are recorded once, at the first call, which happens while contentScale is
        // still 1.
        if (basePaddingTop < 0) {
            basePaddingTop = content.getPaddingTop();
            baseTitlePx = binding.titleText.getTextSize();
            // If the middle ad container's first child is not a TextView the cast throws; if it
            // has no child, baseAdPx is 0 and ad text is never scaled.
            TextView adItem = (TextView) binding.middleAdContainer.getChildAt(0);
            baseAdPx = adItem != null ? adItem.getTextSize() : 0;
        }
        contentScale = scale;
        // 只缩顶部留白，其余留白不动
        content.setPadding(content.getPaddingLeft(),
                (int) (basePaddingTop * scale), content.getPaddingRight(), content.getPaddingBottom());
        // 缩标题字号
        binding.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTitlePx * scale);
        // 缩中部广告中的文字
        if (baseAdPx > 0) {
            for (int i = 0; i < binding.middleAdContainer.getChildCount(); i++) {
                View ad = binding.middleAdContainer.getChildAt(i);
                if (ad instanceof TextView) {
                    ((TextView) ad).setTextSize(TypedValue.COMPLEX_UNIT_PX, baseAdPx * scale);
                }
            }
        }
    }

    // 静默放大：active 时把内容区等比放大到接近底部(不超过上限，不缩小)；否则恢复原比例
    private void applyIdleScale(boolean active) {
        android.view.View content = binding.contentArea;
        float target = 1f;
        if (!active) {
            // Returns to 1 only when a different target was in effect, so repeated hidden-to-shown
            // passes start no new animations.
            if (Math.abs(idleScaleTarget - 1f) > 0.001f) {
                idleScaleTarget = 1f;
                content.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
            }
            return;
        }
        int availH = content.getHeight();
        int contentH = contentNaturalHeight();
        // When either height is not available yet, the target stays at 1.
        if (availH > 0 && contentH > 0) {
            float density = getResources().getDisplayMetrics().density;
            float gap = IDLE_BOTTOM_GAP_DP * density;
            // Example: availH 1000, padding 40, a 12 dp gap at density 2 = 24, and content 600
            // give (1000 - 40 - 24) / 600 = 1.56; content 500 would give 1.87, capped to 1.6.
            float s = (availH - content.getPaddingTop() - gap) / (float) contentH;
            if (s > IDLE_MAX_UPSCALE) s = IDLE_MAX_UPSCALE;
            // 只放大不缩小
            if (s < 1f) s = 1f;
            target = s;
        }
        // Targets within 0.01 of the current one are skipped, so layout passes during or after the
        // animation do not restart it.
        if (Math.abs(idleScaleTarget - target) < 0.01f) return;
        idleScaleTarget = target;
        int w = content.getWidth();
        content.setPivotX(w > 0 ? w / 2f : content.getMeasuredWidth() / 2f);
        // Pivot at top center keeps the top edge fixed and grows the content downward and evenly
        // sideways; scale is a draw-time property, so getHeight used above is unaffected.
        content.setPivotY(0f);
        content.animate().scaleX(target).scaleY(target).setDuration(200).start();
    }

    // contentArea 自然内容高 = 各可见子项高度+上下 margin 之和；
    // 任一子项 height<=0(布局未就绪)返回0，调用方视为不可用
    private int contentNaturalHeight() {
        android.view.ViewGroup vg = (android.view.ViewGroup) binding.contentArea;
        int total = 0;
        for (int i = 0; i < vg.getChildCount(); i++) {
            android.view.View c = vg.getChildAt(i);
            // GONE children are skipped, but INVISIBLE ones still count because they take up
            // space.
            if (c.getVisibility() == android.view.View.GONE) continue;
            int h = c.getHeight();
            if (h <= 0) return 0;
            android.view.ViewGroup.LayoutParams lp = c.getLayoutParams();
            int tm = 0, bm = 0;
            if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
                android.view.ViewGroup.MarginLayoutParams mp = (android.view.ViewGroup.MarginLayoutParams) lp;
                tm = mp.topMargin;
                bm = mp.bottomMargin;
            }
            total += h + tm + bm;
        }
        return total;
    }


    /**
     * The manager gets the middle ad text view; no reference to it is kept here.
     */
    private void initView() {
        TextView middleAdTextView = binding.middleAdContentText;
        new MiddleAdManager(getContext(), middleAdTextView);
    }

    @Override
    public void onDemandViewCreated() {
        super.onDemandViewCreated();
        // Created with views from the binding, so onDemandCreateView must have succeeded first.
        acceptDivision = new AcceptDivision(binding.codeView, binding.keyView);
        DistributeLifecycleEventObserver[] observers = new DistributeLifecycleEventObserver[]{acceptDivision};
        int i = 0;

        for (int count = observers.length; i < count; ++i) {
            DistributeLifecycleEventObserver observer = observers[i];
            // Registration hands AcceptDivision its lifecycle events; ON_CREATE then gives it this
            // fragment and installs its listeners.
            this.getDistributeLifecycle().addObserver(observer);
        }
        initView();
        // Installed last, once the ad text and AcceptDivision exist, so later layout passes can
        // resize and move content.
        initAdaptiveContent();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An attached view's listeners sit in its window's observer, which outlives this view, so
        // the listener is removed there.
        if (adaptiveContentListener != null && getActivity() != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver()
                    .removeOnGlobalLayoutListener(adaptiveContentListener);
        }
    }
}
