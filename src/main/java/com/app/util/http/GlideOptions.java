/*
 * Typed request options. Every builder method forwards to the u3007oO superclass and casts the
 * result back to GlideOptions, so chained calls keep this type. Most static factories start a new
 * GlideOptions and apply one setting. The four transform presets and the two no-transform and
 * no-animation presets are instead built on their first call, passed through autoClone(), kept in
 * static fields and returned to later callers. Those six fields are the only state declared here.
 */
package com.app.util.http;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.Iu4e28L;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.OOu30078.IL1Iii_2;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.OOu30078.Ou300780Oo0O.lu4e28Li1LL;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.OOu30078.o0o8u3007.u3007Ooo.u3007ou30070Ou30070O;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.OOu30078.oo0u3007OOu3007O8;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.Ou300780Oo0O.O8u3007oO8u3007o8_2;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.Ou300780Oo0O.u3007oO;

/**
 * Request options whose builder methods all return {@code GlideOptions}, plus static factories
 * for common option sets.
 */
public final class GlideOptions extends u3007oO implements Cloneable {
  /**
   * One cached preset per factory of the matching name; each starts null and is filled by that
   * factory on its first call.
   */
  private static GlideOptions centerCropTransform2;

  private static GlideOptions fitCenterTransform0;

  private static GlideOptions circleCropTransform3;

  private static GlideOptions noTransformation4;

  private static GlideOptions noAnimation5;

  private static GlideOptions centerInsideTransform1;

  @NonNull
  @CheckResult
  public static GlideOptions centerInsideTransform() {
    // The first call builds centerInside options and applies autoClone() before storing them,
    // since the same object is then handed to each later caller.
    if (centerInsideTransform1 == null) {
      centerInsideTransform1 = new GlideOptions().centerInside().autoClone();
    }
    return centerInsideTransform1;
  }

  @NonNull
  @CheckResult
  public static GlideOptions diskCacheStrategyOf(@NonNull lu4e28Li1LL strategy) {
    // Factories that take an argument build a fresh object on every call, because the result
    // depends on that value.
    return new GlideOptions().diskCacheStrategy(strategy);
  }

  @NonNull
  @CheckResult
  public static GlideOptions placeholderOf(@Nullable Drawable drawable) {
    return new GlideOptions().placeholder(drawable);
  }

  @NonNull
  @CheckResult
  public static GlideOptions placeholderOf(@DrawableRes int id) {
    // Resource-id form of placeholderOf; it forwards to the int overload of placeholder, not the
    // Drawable one.
    return new GlideOptions().placeholder(id);
  }

  @NonNull
  @CheckResult
  public static GlideOptions priorityOf(@NonNull Iu4e28L priority) {
    return new GlideOptions().priority(priority);
  }

  @NonNull
  @CheckResult
  public static GlideOptions encodeQualityOf(int quality) {
    // quality is forwarded unchanged; no range check happens in this class.
    return new GlideOptions().encodeQuality(quality);
  }

  @NonNull
  @CheckResult
  public static GlideOptions timeoutOf(int timeout) {
    // timeout is passed on as given; its unit is not decided here.
    return new GlideOptions().timeout(timeout);
  }

  @NonNull
  @CheckResult
  public static GlideOptions overrideOf(int width, int height) {
    // Width and height are passed separately, whereas overrideOf(int) further down passes a single
    // size.
    return new GlideOptions().override(width, height);
  }

  @NonNull
  @CheckResult
  public static GlideOptions decodeTypeOf(@NonNull Class<?> resourceClass) {
    return new GlideOptions().decode(resourceClass);
  }

  @NonNull
  @CheckResult
  public static GlideOptions sizeMultiplierOf(float sizeMultiplier) {
    return new GlideOptions().sizeMultiplier(sizeMultiplier);
  }

  @NonNull
  @CheckResult
  public static GlideOptions formatOf(@NonNull IL1Iii_2 format) {
    return new GlideOptions().format(format);
  }

  @NonNull
  @CheckResult
  public static GlideOptions signatureOf(@NonNull u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.OOu30078.lu4e28Li1LL signature) {
    // Written with its full package because lu4e28Li1LL is also the simple name of the disk cache
    // strategy type imported above, and one file cannot import both.
    return new GlideOptions().signature(signature);
  }

  @NonNull
  @CheckResult
  public static GlideOptions encodeFormatOf(@NonNull Bitmap.CompressFormat format) {
    return new GlideOptions().encodeFormat(format);
  }

  @NonNull
  @CheckResult
  public static GlideOptions errorOf(@Nullable Drawable drawable) {
    return new GlideOptions().error(drawable);
  }

  @NonNull
  @CheckResult
  public static GlideOptions errorOf(@DrawableRes int id) {
    // Resource-id form of errorOf, forwarding to error(int).
    return new GlideOptions().error(id);
  }

  @NonNull
  @CheckResult
  public static GlideOptions noAnimation() {
    if (noAnimation5 == null) {
      // Preset built from dontAnimate(), cached like the other presets.
      noAnimation5 = new GlideOptions().dontAnimate().autoClone();
    }
    return noAnimation5;
  }

  @NonNull
  @CheckResult
  public static <T> GlideOptions option(@NonNull u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.OOu30078.u3007ou30070Ou30070O<T> option, @NonNull T value) {
    // The shared type parameter T ties value to the option's type, so a mismatched value fails to
    // compile.
    return new GlideOptions().set(option, value);
  }

  @NonNull
  @CheckResult
  public static GlideOptions skipMemoryCacheOf(boolean skipMemoryCache) {
    return new GlideOptions().skipMemoryCache(skipMemoryCache);
  }

  @NonNull
  @CheckResult
  public static GlideOptions noTransformation() {
    if (noTransformation4 == null) {
      // Preset built from dontTransform(), cached like the other presets.
      noTransformation4 = new GlideOptions().dontTransform().autoClone();
    }
    return noTransformation4;
  }

  @NonNull
  @CheckResult
  public static GlideOptions bitmapTransform(@NonNull oo0u3007OOu3007O8<Bitmap> transformation) {
    // Applies a single bitmap transformation through transform(transformation).
    return new GlideOptions().transform(transformation);
  }

  @NonNull
  @CheckResult
  public static GlideOptions overrideOf(int size) {
    // Single-size form; how one number maps to width and height is left to the superclass.
    return new GlideOptions().override(size);
  }

  @NonNull
  @CheckResult
  public static GlideOptions downsampleOf(@NonNull u3007ou30070Ou30070O strategy) {
    return new GlideOptions().downsample(strategy);
  }

  @NonNull
  @CheckResult
  public static GlideOptions frameOf(long frameTimeMicros) {
    // frameTimeMicros is forwarded unchanged to frame.
    return new GlideOptions().frame(frameTimeMicros);
  }

  @NonNull
  @CheckResult
  public static GlideOptions centerCropTransform() {
    if (centerCropTransform2 == null) {
      // Cached centerCrop preset, built once and auto-cloned before storing.
      centerCropTransform2 = new GlideOptions().centerCrop().autoClone();
    }
    return centerCropTransform2;
  }

  @NonNull
  @CheckResult
  public static GlideOptions fitCenterTransform() {
    if (fitCenterTransform0 == null) {
      // Cached fitCenter preset, built once and auto-cloned before storing.
      fitCenterTransform0 = new GlideOptions().fitCenter().autoClone();
    }
    return fitCenterTransform0;
  }

  @NonNull
  @CheckResult
  public static GlideOptions circleCropTransform() {
    if (circleCropTransform3 == null) {
      // Cached circleCrop preset, built once and auto-cloned before storing.
      circleCropTransform3 = new GlideOptions().circleCrop().autoClone();
    }
    return circleCropTransform3;
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions clone() {
    // The class declares Cloneable so super.clone() may copy it; the cast holds because a copy
    // keeps the runtime class of the original.
    return (GlideOptions) super.clone();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions apply(@NonNull O8u3007oO8u3007o8_2<?> o) {
    // Accepts options of any O8u3007oO8u3007o8_2 type and returns this type for further chaining.
    return (GlideOptions) super.apply(o);
  }

  @NonNull
  @Override
  public GlideOptions lock() {
    // lock() and autoClone() lack @CheckResult, unlike the other builders, so calling them just
    // for their effect draws no lint warning.
    return (GlideOptions) super.lock();
  }

  @NonNull
  @Override
  public GlideOptions autoClone() {
    // The static presets call this before being stored in their fields.
    return (GlideOptions) super.autoClone();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions sizeMultiplier(float sizeMultiplier) {
    // Like each override below, this adds no behaviour: it forwards the argument and narrows the
    // return type.
    return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
    return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions useAnimationPool(boolean flag) {
    return (GlideOptions) super.useAnimationPool(flag);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions onlyRetrieveFromCache(boolean flag) {
    // flag is forwarded as given; the superclass decides what cache-only loading means.
    return (GlideOptions) super.onlyRetrieveFromCache(flag);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions diskCacheStrategy(@NonNull lu4e28Li1LL strategy) {
    // Instance form used by diskCacheStrategyOf.
    return (GlideOptions) super.diskCacheStrategy(strategy);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions priority(@NonNull Iu4e28L priority) {
    return (GlideOptions) super.priority(priority);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions placeholder(@Nullable Drawable drawable) {
    return (GlideOptions) super.placeholder(drawable);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions placeholder(@DrawableRes int id) {
    // Resource-id overload; the Drawable overload above takes a possibly null drawable.
    return (GlideOptions) super.placeholder(id);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions fallback(@Nullable Drawable drawable) {
    return (GlideOptions) super.fallback(drawable);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions fallback(@DrawableRes int id) {
    // Resource-id fallback; the Drawable form above accepts null.
    return (GlideOptions) super.fallback(id);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions error(@Nullable Drawable drawable) {
    return (GlideOptions) super.error(drawable);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions error(@DrawableRes int id) {
    return (GlideOptions) super.error(id);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions theme(@Nullable Resources.Theme theme) {
    // theme may be null and is forwarded unchanged.
    return (GlideOptions) super.theme(theme);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions timeout(int timeout) {
    return (GlideOptions) super.timeout(timeout);
  }

  @NonNull
  @Override
  @CheckResult
  public <Y> GlideOptions set(@NonNull u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.OOu30078.u3007ou30070Ou30070O<Y> option, @NonNull Y value) {
    // Instance form of the static option() factory, with the same type link between option and
    // value.
    return (GlideOptions) super.set(option, value);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
    return (GlideOptions) super.encodeFormat(format);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions encodeQuality(int quality) {
    return (GlideOptions) super.encodeQuality(quality);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions frame(long frameTimeMicros) {
    // Instance form used by frameOf.
    return (GlideOptions) super.frame(frameTimeMicros);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions format(@NonNull IL1Iii_2 format) {
    return (GlideOptions) super.format(format);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions disallowHardwareConfig() {
    // Takes no argument and forwards directly.
    return (GlideOptions) super.disallowHardwareConfig();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions downsample(@NonNull u3007ou30070Ou30070O strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions decode(@NonNull Class<?> clazz) {
    return (GlideOptions) super.decode(clazz);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions signature(@NonNull u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.OOu30078.lu4e28Li1LL key) {
    // Same fully qualified signature type as in signatureOf, for the same name clash.
    return (GlideOptions) super.signature(key);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions override(int size) {
    return (GlideOptions) super.override(size);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions skipMemoryCache(boolean skipMemoryCache) {
    return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions optionalTransform(@NonNull oo0u3007OOu3007O8<Bitmap> transformation) {
    // Optional form of transform; the class-specific overload below takes the resource class
    // explicitly.
    return (GlideOptions) super.optionalTransform(transformation);
  }

  @NonNull
  @Override
  @CheckResult
  public <Y> GlideOptions optionalTransform(@NonNull Class<Y> resourceClass,
      @NonNull oo0u3007OOu3007O8<Y> transformation) {
    // Y links resourceClass to the transformation's type parameter at compile time.
    return (GlideOptions) super.optionalTransform(resourceClass, transformation);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions transform(@NonNull oo0u3007OOu3007O8<Bitmap> transformation) {
    return (GlideOptions) super.transform(transformation);
  }

  @NonNull
  @Override
  @CheckResult
  public <Y> GlideOptions transform(@NonNull Class<Y> resourceClass,
      @NonNull oo0u3007OOu3007O8<Y> transformation) {
    // Class-specific form; the Bitmap-only overload above fixes the resource class.
    return (GlideOptions) super.transform(resourceClass, transformation);
  }

  @NonNull
  @Override
  @CheckResult
  @SafeVarargs
  public final GlideOptions transform(@NonNull oo0u3007OOu3007O8<Bitmap>... transformations) {
    return (GlideOptions) super.transform(transformations);
  }

  /**
   * Deprecated varargs form, forwarding to the superclass transforms; the transform overload above
   * takes the same arguments.
   */
  @NonNull
  @Override
  @CheckResult
  @SafeVarargs
  @SuppressWarnings("varargs")
  @Deprecated
  public final GlideOptions transforms(@NonNull oo0u3007OOu3007O8<Bitmap>... transformations) {
    return (GlideOptions) super.transforms(transformations);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions optionalCenterCrop() {
    // The optional and plain forms of each transform below forward to their superclass
    // counterparts separately.
    return (GlideOptions) super.optionalCenterCrop();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions centerCrop() {
    // Used by the centerCropTransform preset.
    return (GlideOptions) super.centerCrop();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions fitCenter() {
    // Used by the fitCenterTransform preset.
    return (GlideOptions) super.fitCenter();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions centerInside() {
    // Used by the centerInsideTransform preset.
    return (GlideOptions) super.centerInside();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions optionalCircleCrop() {
    return (GlideOptions) super.optionalCircleCrop();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions circleCrop() {
    // Used by the circleCropTransform preset.
    return (GlideOptions) super.circleCrop();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions dontTransform() {
    // Used by the noTransformation preset.
    return (GlideOptions) super.dontTransform();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideOptions dontAnimate() {
    // Used by the noAnimation preset.
    return (GlideOptions) super.dontAnimate();
  }
}
