/*
 * Gives the app static access to its Glide singleton: reading it, rebuilding or replacing it,
 * tearing it down, finding disk cache directories and getting request managers. Each with overload
 * finds a retriever through the given host, asks it for a request manager scoped to that host, and
 * casts the result to GlideRequests. Both init methods change the static instance field on
 * u3007Ooo_2 only while holding that class's lock, whereas tearDown calls straight through without
 * it.
 */
package com.app.util.http;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.bumptech.glide.GeneratedAppGlideModule;

import java.io.File;

import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.ILil_2;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.OOu30078.o0o8u3007.u3007Ooo.lu4e28liiI1;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.o0o8u3007.u3007O;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.u3007Ooo_2;

/**
 * Static entry points for the application's Glide singleton and its typed request managers.
 */
public final class GlideApp {
  /**
   * Private, so the class is never instantiated and only serves its static methods.
   */
  private GlideApp() { }

  /**
   * Returns the Glide singleton, creating it on first use.
   *
   * @param context Any context for the application.
   */
  public static u3007Ooo_2 get(Context context) {
    return u3007Ooo_2.O8〇oO8〇o8(context);
  }

  /**
   * Creates a new Glide singleton with the given builder, tearing down any existing instance first.
   *
   * @param context Any context for the application.
   * @param builder Builder used to create the Glide singleton.
   */
  @SuppressLint("VisibleForTests")
  public static void init(Context context, ILil_2 builder) {
    // The generated module is looked up before the lock is taken, then passed to the rebuild
    // together with the caller's builder.
    GeneratedAppGlideModule annotationGeneratedModule = u3007Ooo_2.IL1Iii(context);
    synchronized (u3007Ooo_2.class) {
      // Any live instance is torn down before the replacement is built from builder and module.
      if (u3007Ooo_2.IL1Iii_4 != null) {
        u3007Ooo_2.〇o0〇o0();
      }
      u3007Ooo_2.I1I(context, builder, annotationGeneratedModule);
    }
  }

  /**
   * Destroys the current Glide singleton if it has not already been destroyed.
   */
  @SuppressLint("VisibleForTests")
  public static void tearDown() {
    // Takes no lock here, unlike the two init methods.
    u3007Ooo_2.〇o0〇o0();
  }

  /**
   * Replaces the Glide singleton with the given instance, tearing down any existing instance first.
   */
  @Deprecated
  @SuppressLint("VisibleForTests")
  public static void init(u3007Ooo_2 glide) {
    synchronized (u3007Ooo_2.class) {
      if (u3007Ooo_2.IL1Iii_4 != null) {
        u3007Ooo_2.〇o0〇o0();
      }
      // Assigned directly, so the supplied instance becomes the singleton without going through a
      // builder.
      u3007Ooo_2.IL1Iii_4 = glide;
    }
  }

  /**
   * Re-allows hardware bitmaps for decoding.
   */
  @SuppressLint("VisibleForTests")
  public static void enableHardwareBitmaps() {
    // The state object is fetched first, and its flag is set to true only after u3007O.O8〇oO8〇o8()
    // has run.
    lu4e28liiI1 state = lu4e28liiI1.O8〇oO8〇o8();
    u3007O.O8〇oO8〇o8();
    state.l丨Li1LL.set(true);
  }

  /**
   * Returns the default disk cache directory.
   *
   * <p>Note - this method will trigger a disk access and should not be called on the main thread.
   *
   * @param context Any context.
   */
  public static File getPhotoCacheDir(Context context) {
    // Same as the two-argument overload called with the name "image_manager_disk_cache".
    return u3007Ooo_2.ILil(context, "image_manager_disk_cache");
  }

  /**
   * Returns the named disk cache directory.
   *
   * <p>Note - this method will trigger a disk access and should not be called on the main thread.
   *
   * @param context Any context.
   * @param cacheName The name of the subdirectory in which to store the cache.
   */
  public static File getPhotoCacheDir(Context context, String cacheName) {
    return u3007Ooo_2.ILil(context, cacheName);
  }

  /**
   * Begin a load with Glide that will be tied to the given {@link Fragment}.
   */
  @Deprecated
  public static GlideRequests with(Fragment fragment) {
    // The retriever is found through the fragment's host activity, while the request manager is
    // scoped to the fragment itself.
    return (GlideRequests) u3007Ooo_2.〇O8(fragment.getActivity()).I1I(fragment);
  }

  /**
   * Begin a load with Glide that will be tied to the given {@link Activity}.
   */
  public static GlideRequests with(@NonNull Activity activity) {
    // If the retriever returns a manager that is not a GlideRequests, this cast throws
    // ClassCastException; the same holds for every with overload.
    return (GlideRequests) u3007Ooo_2.〇O8(activity).〇O8(activity);
  }

  /**
   * Begin a load with Glide that will be tied to the given {@link Context}.
   */
  @NonNull
  public static GlideRequests with(@NonNull Context context) {
    // Scoped to the plain context passed in, with no activity or fragment lifecycle attached by
    // this call.
    return (GlideRequests) u3007Ooo_2.〇O8(context).〇o0〇o0(context);
  }

  /**
   * Begin a load with Glide that will be tied to the given {@link androidx.fragment.app.Fragment}.
   *
   * @param fragment The support fragment.
   */
  @NonNull
  public static GlideRequests with(@NonNull androidx.fragment.app.Fragment fragment) {
    // Unlike the older Fragment overload, the lookup uses the fragment's context rather than its
    // activity.
    return (GlideRequests) u3007Ooo_2.〇O8(fragment.getContext()).I丨L(fragment);
  }

  /**
   * Begin a load with Glide that will be tied to the given {@link View}.
   */
  @NonNull
  public static GlideRequests with(@NonNull View view) {
    // A single static call both finds the retriever and chooses the scope from the view.
    return (GlideRequests) u3007Ooo_2.l丨Li1LL(view);
  }

  /**
   * Begin a load with Glide that will be tied to the given host.
   */
  @NonNull
  public static GlideRequests with(@NonNull O8u3007oO8u3007o8.u3007oO.IL1Iii.u3007O target) {
    // The target serves both for finding the retriever and as the scope of the returned manager.
    return (GlideRequests) u3007Ooo_2.〇O8(target).〇oO(target);
  }
}
