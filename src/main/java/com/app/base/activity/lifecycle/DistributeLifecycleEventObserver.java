/*
 * A division of a screen: it is added to its host's lifecycle (BaseActivity or BaseFragment,
 * through getDistributeLifecycle) and does its part as the host's lifecycle events reach it.
 */
package com.app.base.activity.lifecycle;

import androidx.lifecycle.LifecycleEventObserver;

public abstract class DistributeLifecycleEventObserver implements LifecycleEventObserver {
}
