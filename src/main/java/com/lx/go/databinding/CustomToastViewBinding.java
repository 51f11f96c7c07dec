/*
 * Binds the custom_toast_view layout, whose root is itself the single TextView, so no child
 * lookups are needed. Both inflate overloads end in bind, which only casts the root.
 */
package com.lx.go.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lx.go.R;

/** ViewBinding for custom_toast_view.xml. */
public final class CustomToastViewBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView tvToast;

    private CustomToastViewBinding(@NonNull TextView rootView, @NonNull TextView tvToast) {
        this.rootView = rootView;
        this.tvToast = tvToast;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static CustomToastViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout parameters; when attachToParent is true it must be non-null,
     * because the root is then added to it with addView.
     */
    @NonNull
    public static CustomToastViewBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        View root = inflater.inflate(R.layout.custom_toast_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CustomToastViewBinding bind(@NonNull View view) {
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        // The root view itself is the toast text view.
        TextView found = (TextView) view;
        // Root and tvToast are the same TextView instance, so changes through either field affect
        // the one view; a root that is not a TextView throws ClassCastException at the cast above.
        return new CustomToastViewBinding(found, found);
    }
}
