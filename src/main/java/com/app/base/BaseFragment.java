/*
 * Base of the app's fragments: its divisions are added to getDistributeLifecycle.
 */
package com.app.base;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

public class BaseFragment extends Fragment {

    /** The lifecycle that hands its events to this fragment's divisions. */
    public Lifecycle getDistributeLifecycle() {
        return getLifecycle();
    }
}
