/*
 * Stand-in for AndroidX's ViewBinding interface (Google's Maven only, not reached here): what the
 * hand-written view bindings implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
