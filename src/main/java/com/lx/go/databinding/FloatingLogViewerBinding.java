/*
 * Binds the floating_log_viewer layout, a LinearLayout root with a close image, a ListView and a
 * Spinner. Both inflate overloads hand the tree to bind, which finds the three children by ID,
 * throws a NullPointerException naming the first missing one, and only then builds the binding.
 */
package com.lx.go.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lx.go.R;

public final class FloatingLogViewerBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull public final ImageView logViewerClose;
    @NonNull public final ListView logViewerList;
    /**
     * Typed as Spinner; a different widget class under log_viewer_path makes bind fail with
     * ClassCastException rather than the missing-view NullPointerException.
     */
    @NonNull public final Spinner logViewerPath;

    private FloatingLogViewerBinding(@NonNull LinearLayout rootView,
                                     @NonNull ImageView logViewerClose,
                                     @NonNull ListView logViewerList,
                                     @NonNull Spinner logViewerPath) {
        this.rootView = rootView;
        this.logViewerClose = logViewerClose;
        this.logViewerList = logViewerList;
        this.logViewerPath = logViewerPath;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FloatingLogViewerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FloatingLogViewerBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // The parent contributes layout parameters without attachment; when attachToParent is
        // true, addView needs a non-null parent.
        View root = inflater.inflate(R.layout.floating_log_viewer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FloatingLogViewerBinding bind(@NonNull View root) {
        // Checked in the order close, list, path; e.g. a layout with only the list present throws
        // on log_viewer_close before the list is looked up.
        ImageView close = ViewBindings.findChildViewById(root, R.id.log_viewer_close);
        if (close == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.log_viewer_close));
        }
        ListView list = ViewBindings.findChildViewById(root, R.id.log_viewer_list);
        if (list == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.log_viewer_list));
        }
        Spinner path = ViewBindings.findChildViewById(root, R.id.log_viewer_path);
        if (path == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.log_viewer_path));
        }
        // Reached only when all three views exist; the layout root must be a LinearLayout or this
        // cast throws ClassCastException.
        return new FloatingLogViewerBinding((LinearLayout) root, close, list, path);
    }
}
