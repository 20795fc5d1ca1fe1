/*
 * Rescales the app's Resources so that layouts built for a design size fill the real screen.
 * adaptInternal reads the physical pixel size from resolveRealMetrics and derives a single scale
 * factor. It then rewrites density, scaledDensity, densityDpi and the dp screen sizes through
 * updateConfiguration. The last applied pixel size is kept in static fields, so a repeated call
 * with nothing changed returns early.
 */
package com.app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 以设计分辨率为依据，动态适配不同尺寸的电视屏幕（含各种 TV 盒子）。
 *
 * 思路：
 *  1. 取设备真实物理分辨率（Display.getRealMetrics），取不到时回退 Resources 的 DisplayMetrics；
 *  2. 按“设计宽/设计高”与真实分辨率的等比缩放系数 scale 设定逻辑像素密度；
 *  3. 通过 Resources.updateConfiguration 同时改 densityDpi 与 screenWidthDp/screenHeightDp，
 *     使 sp 字号与 dp 都按同一基准缩放。
 */
public final class TvScreenAdapter {

    /** 默认设计稿尺寸：1920×1080。 */
    public static final int DESIGN_WIDTH = 1920;
    public static final int DESIGN_HEIGHT = 1080;

    /** 旧设计稿 720P（1280×720）。 */
    public static final int LEGACY_DESIGN_WIDTH = 1280;
    public static final int LEGACY_DESIGN_HEIGHT = 720;

    /**
     * Stays -1 until the first successful apply. It is compared with the current size to skip
     * redundant updates.
     */
    private static int sAppliedWidthPx = -1;
    private static int sAppliedHeightPx = -1;

    private TvScreenAdapter() {
    }

    /** 按真实分辨率等比适配默认设计稿。 */
    public static void adapt(Context context) {
        adaptInternal(context, DESIGN_WIDTH, DESIGN_HEIGHT);
    }

    /**
     * 按旧设计稿 720P（1280×720）等比适配。
     */
    public static void adaptLegacy(Context context) {
        adaptInternal(context, LEGACY_DESIGN_WIDTH, LEGACY_DESIGN_HEIGHT);
    }

    private static void adaptInternal(Context context, int designWidth, int designHeight) {
        if (context == null) return;
        try {
            Resources res = context.getResources();
            if (res == null) return;

            DisplayMetrics realMetrics = resolveRealMetrics(context, res);
            int screenW = realMetrics.widthPixels;
            int screenH = realMetrics.heightPixels;
            if (screenW <= 0 || screenH <= 0) return;

            // Takes the smaller of the two ratios so the design fits both dimensions. 3840×2160
            // against 1920×1080 gives 2.0 and dpi 320; 2560×1080 gives min(1.33, 1.0) = 1.0.
            float scale = Math.min((float) screenW / designWidth, (float) screenH / designHeight);
            if (scale <= 0f) return;

            int targetDensityDpi = Math.round(160f * scale);
            if (targetDensityDpi <= 0) targetDensityDpi = 160;

            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration config = res.getConfiguration();
            // Skips only when the screen size, the density and densityDpi all already match.
            // Switching between adapt and adaptLegacy changes the scale, so the update is applied
            // again.
            if (screenW == sAppliedWidthPx && screenH == sAppliedHeightPx
                    && Math.abs(dm.density - scale) < 0.005f
                    && config.densityDpi == targetDensityDpi) {
                return;
            }

            Configuration newConfig = new Configuration(config);
            // Dp sizes are the pixel sizes divided by scale. 1280×720 against 1920×1080 gives
            // scale 0.667, dpi 107 and a 1920×1080 dp screen.
            int widthDp = Math.round(screenW / scale);
            int heightDp = Math.round(screenH / scale);
            newConfig.densityDpi = targetDensityDpi;
            newConfig.screenWidthDp = widthDp;
            newConfig.screenHeightDp = heightDp;
            newConfig.smallestScreenWidthDp = Math.min(widthDp, heightDp);

            dm.density = scale;
            // scaledDensity is set equal to density, so sp text scales exactly like dp, with no
            // separate font-scale factor.
            dm.scaledDensity = scale;
            dm.densityDpi = targetDensityDpi;

            res.updateConfiguration(newConfig, dm);
            // The size is recorded only after updateConfiguration returns, so a throw leaves the
            // previous record in place and the next call tries again.
            sAppliedWidthPx = screenW;
            sAppliedHeightPx = screenH;
        } catch (Throwable ignored) {
            // 适配失败不影响系统默认尺寸
        }
    }

    private static DisplayMetrics resolveRealMetrics(Context context, Resources res) {
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = wm == null ? null : wm.getDefaultDisplay();
            if (defaultDisplay != null) defaultDisplay.getRealMetrics(metrics);
        } catch (Throwable ignored) {
        }
        // Falls back to the current resource metrics when the real size cannot be read or is zero.
        if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) {
            return res.getDisplayMetrics();
        }
        return metrics;
    }
}
