/*
 * Binds the float_small layout, a FrameLayout root containing a FrameLayout with ID float_img and
 * an ImageView with ID float_img_. Either inflate overload leads to bind, which finds both views,
 * throws a NullPointerException naming the first missing ID, and casts the results to their field
 * types.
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

/** ViewBinding for float_small.xml to access views safely. */
public final class FloatSmallBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout floatImg;

    @NonNull
    public final ImageView floatImg1;

    private FloatSmallBinding(@NonNull FrameLayout rootView,
                              @NonNull FrameLayout floatImg,
                              @NonNull ImageView floatImg1) {
        this.rootView = rootView;
        this.floatImg = floatImg;
        this.floatImg1 = floatImg1;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FloatSmallBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FloatSmallBinding inflate(@NonNull LayoutInflater inflater,
                                            @Nullable ViewGroup parent,
                                            boolean attachToParent) {
        // Inflating with the parent but not attaching gives the root the parent's layout
        // parameters; addView runs only when attachToParent is true, which then needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.float_small, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FloatSmallBinding bind(@NonNull View view) {
        int id = R.id.float_img;
        // Held as plain Views and cast only at construction, so a view of the wrong class under
        // either ID surfaces as ClassCastException after both lookups have passed.
        View floatImg = ViewBindings.findChildViewById(view, id);
        if (floatImg == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        id = R.id.float_img_;
        View floatImg1 = ViewBindings.findChildViewById(view, id);
        if (floatImg1 == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        return new FloatSmallBinding((FrameLayout) view, (FrameLayout) floatImg, (ImageView) floatImg1);
    }
}
