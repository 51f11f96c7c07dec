// Stand-in for androidx.viewbinding (not served as a jar): the one member the generated bindings use.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
