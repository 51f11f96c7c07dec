/*
 * Binds the float_big layout, a FrameLayout root with five controls, each a FrameLayout paired
 * with an ImageView whose ID is the same name with a trailing underscore. The fields mirror those
 * pairs: the plain name holds the container and the name ending in 1 holds its image. Both inflate
 * overloads funnel into bind, which resolves all ten IDs in a fixed order and throws on the first
 * missing one, so a returned binding has every field filled.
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

/**
 * ViewBinding for float_big.xml
 */
public final class FloatBigBinding implements ViewBinding {
    /**
     * Outer container of the layout; bind casts the supplied view to FrameLayout, so a different
     * root type throws ClassCastException.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * The field type is checked when bind assigns the lookup result, so if the layout declares a
     * different class under this ID, bind fails with ClassCastException rather than the
     * missing-view NullPointerException.
     */
    @NonNull public final FrameLayout btnClose;
    @NonNull public final ImageView btnClose1;
    @NonNull public final FrameLayout btnLogo;
    @NonNull public final ImageView btnLogo1;
    @NonNull public final FrameLayout btnOpen;
    @NonNull public final ImageView btnOpen1;
    @NonNull public final FrameLayout btnPause;
    @NonNull public final ImageView btnPause1;
    @NonNull public final FrameLayout btnSettings;
    @NonNull public final ImageView btnSettings1;

    /**
     * Private so instances come only from bind after every lookup has succeeded; the argument
     * order matches the field order, with each container before its image.
     */
    private FloatBigBinding(
            @NonNull FrameLayout rootView,
            @NonNull FrameLayout btnClose,
            @NonNull ImageView btnClose1,
            @NonNull FrameLayout btnLogo,
            @NonNull ImageView btnLogo1,
            @NonNull FrameLayout btnOpen,
            @NonNull ImageView btnOpen1,
            @NonNull FrameLayout btnPause,
            @NonNull ImageView btnPause1,
            @NonNull FrameLayout btnSettings,
            @NonNull ImageView btnSettings1
    ) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.btnClose1 = btnClose1;
        this.btnLogo = btnLogo;
        this.btnLogo1 = btnLogo1;
        this.btnOpen = btnOpen;
        this.btnOpen1 = btnOpen1;
        this.btnPause = btnPause;
        this.btnPause1 = btnPause1;
        this.btnSettings = btnSettings;
        this.btnSettings1 = btnSettings1;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FloatBigBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FloatBigBinding inflate(@NonNull LayoutInflater inflater,
                                          @Nullable ViewGroup parent,
                                          boolean attachToParent) {
        // Inflating against the parent without attaching gives the root layout parameters from it;
        // attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.float_big, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FloatBigBinding bind(@NonNull View view) {
        // One id variable is reassigned before each lookup, so the thrown message always names the
        // ID that just failed; e.g. a layout lacking btn_logo_ passes the first three lookups and
        // stops on the fourth.
        int id = R.id.btn_close;
        FrameLayout btnClose = ViewBindings.findChildViewById(view, id);
        if (btnClose == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        // The trailing-underscore IDs are separate resources from the plain names, so btn_close
        // and btn_close_ must both exist in the layout.
        id = R.id.btn_close_;
        ImageView btnClose1 = ViewBindings.findChildViewById(view, id);
        if (btnClose1 == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        id = R.id.btn_logo;
        FrameLayout btnLogo = ViewBindings.findChildViewById(view, id);
        if (btnLogo == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        id = R.id.btn_logo_;
        ImageView btnLogo1 = ViewBindings.findChildViewById(view, id);
        if (btnLogo1 == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        id = R.id.btn_open;
        FrameLayout btnOpen = ViewBindings.findChildViewById(view, id);
        if (btnOpen == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        id = R.id.btn_open_;
        ImageView btnOpen1 = ViewBindings.findChildViewById(view, id);
        if (btnOpen1 == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        id = R.id.btn_pause;
        FrameLayout btnPause = ViewBindings.findChildViewById(view, id);
        if (btnPause == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        id = R.id.btn_pause_;
        ImageView btnPause1 = ViewBindings.findChildViewById(view, id);
        if (btnPause1 == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        id = R.id.btn_settings;
        FrameLayout btnSettings = ViewBindings.findChildViewById(view, id);
        if (btnSettings == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        id = R.id.btn_settings_;
        ImageView btnSettings1 = ViewBindings.findChildViewById(view, id);
        if (btnSettings1 == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        // Reached only after all ten lookups succeed; the root cast requires the layout root to be
        // a FrameLayout.
        return new FloatBigBinding(
                (FrameLayout) view,
                btnClose,
                btnClose1,
                btnLogo,
                btnLogo1,
                btnOpen,
                btnOpen1,
                btnPause,
                btnPause1,
                btnSettings,
                btnSettings1
        );
    }
}
