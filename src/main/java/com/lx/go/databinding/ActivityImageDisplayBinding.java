/*
 * Wraps the tree inflated from the activity_image_display layout, a FrameLayout root holding one
 * required ImageView. Both inflate overloads end in bind, which finds the image view by ID and
 * throws a NullPointerException naming the missing ID, so a returned binding never holds a null
 * view.
 */
package com.lx.go.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lx.go.R;

/** ViewBinding for activity_image_display.xml to access views safely. */
public final class ActivityImageDisplayBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind casts the supplied view to FrameLayout, so any other root type
     * throws ClassCastException.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView imageView;

    private ActivityImageDisplayBinding(@NonNull FrameLayout rootView, @NonNull ImageView imageView) {
        this.rootView = rootView;
        this.imageView = imageView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityImageDisplayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityImageDisplayBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent,
                                                     boolean attachToParent) {
        // The parent only supplies layout parameters here, since attaching is left to addView;
        // attachToParent true with a null parent fails at that call.
        View root = inflater.inflate(R.layout.activity_image_display, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityImageDisplayBinding bind(@NonNull View view) {
        int id = R.id.image_view;
        ImageView iv = ViewBindings.findChildViewById(view, id);
        if (iv == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        return new ActivityImageDisplayBinding((FrameLayout) view, iv);
    }
}
