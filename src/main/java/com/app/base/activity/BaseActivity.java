/*
 * Base of the app's activities: its divisions are added to getDistributeLifecycle.
 */
package com.app.base.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

public class BaseActivity extends AppCompatActivity {

    /** The lifecycle that hands its events to this screen's divisions. */
    public Lifecycle getDistributeLifecycle() {
        return getLifecycle();
    }
}
