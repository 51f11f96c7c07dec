/*
 * Binds the floating_alert layout, a LinearLayout root with a title, a message and two buttons
 * whose IDs name them copy and ok. Both inflate overloads pass the new tree to bind, and bind also
 * accepts a tree inflated elsewhere if it carries the same four IDs. A missing ID stops
 * construction with a NullPointerException, so callers never receive a binding with an unset
 * field.
 */
package com.lx.go.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lx.go.R;

public final class FloatingAlertBinding implements ViewBinding {
    /**
     * Reachable only through getRoot with its LinearLayout type; the public fields below are
     * final, so the set of views is fixed once bind returns.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull public final Button floatingAlertCopyButton;
    @NonNull public final TextView floatingAlertMessage;
    @NonNull public final Button floatingAlertOkButton;
    @NonNull public final TextView floatingAlertTitle;

    private FloatingAlertBinding(@NonNull LinearLayout rootView,
                                 @NonNull Button floatingAlertCopyButton,
                                 @NonNull TextView floatingAlertMessage,
                                 @NonNull Button floatingAlertOkButton,
                                 @NonNull TextView floatingAlertTitle) {
        this.rootView = rootView;
        this.floatingAlertCopyButton = floatingAlertCopyButton;
        this.floatingAlertMessage = floatingAlertMessage;
        this.floatingAlertOkButton = floatingAlertOkButton;
        this.floatingAlertTitle = floatingAlertTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and no attachment, so the root carries no parent-derived layout
     * parameters.
     */
    @NonNull
    public static FloatingAlertBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FloatingAlertBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // The parent is consulted only for layout parameters; a true attachToParent then adds the
        // root with addView and requires parent to be non-null.
        View root = inflater.inflate(R.layout.floating_alert, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FloatingAlertBinding bind(@NonNull View root) {
        // IDs are checked in the order copy, message, ok, title, and the first missing one ends
        // the method; e.g. a layout without the ok button throws after copy and message are found.
        Button copy = ViewBindings.findChildViewById(root, R.id.floating_alert_copy_button);
        if (copy == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.floating_alert_copy_button));
        }
        TextView message = ViewBindings.findChildViewById(root, R.id.floating_alert_message);
        if (message == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.floating_alert_message));
        }
        Button ok = ViewBindings.findChildViewById(root, R.id.floating_alert_ok_button);
        if (ok == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.floating_alert_ok_button));
        }
        TextView title = ViewBindings.findChildViewById(root, R.id.floating_alert_title);
        if (title == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.floating_alert_title));
        }
        return new FloatingAlertBinding((LinearLayout) root, copy, message, ok, title);
    }
}
