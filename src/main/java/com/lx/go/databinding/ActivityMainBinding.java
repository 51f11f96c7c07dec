/*
 * Binds the activity_main layout, a ScrollView root holding four buttons, a progress bar and a
 * status text view, into one object with a typed field per view. Either inflate overload hands the
 * new tree to bind, and bind can also wrap a tree inflated elsewhere. Each view is looked up by
 * its ID, and the first missing one aborts with a NullPointerException, so no partly filled
 * binding is ever returned.
 */
package com.lx.go.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lx.go.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which returns the ScrollView type rather than
     * a plain View.
     */
    @NonNull
    private final ScrollView rootView;
    @NonNull public final Button btnAdb;
    @NonNull public final Button btnRoot;
    @NonNull public final Button btnShizuku;
    @NonNull public final Button btnWireless;
    @NonNull public final ProgressBar progress;
    @NonNull public final TextView tvStatus;

    private ActivityMainBinding(@NonNull ScrollView rootView,
                                @NonNull Button btnAdb,
                                @NonNull Button btnRoot,
                                @NonNull Button btnShizuku,
                                @NonNull Button btnWireless,
                                @NonNull ProgressBar progress,
                                @NonNull TextView tvStatus) {
        this.rootView = rootView;
        this.btnAdb = btnAdb;
        this.btnRoot = btnRoot;
        this.btnShizuku = btnShizuku;
        this.btnWireless = btnWireless;
        this.progress = progress;
        this.tvStatus = tvStatus;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }
    
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so no container supplies layout parameters and the root stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // The parent is used only for layout parameters; attaching is done separately by addView,
        // which needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Lookups run in field order and stop at the first missing ID; the message uses that ID's
        // full resource name rather than its integer value, so a layout mismatch is easy to
        // locate.
        Button btnAdb = ViewBindings.findChildViewById(rootView, R.id.btn_adb);
        if (btnAdb == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_adb));
        Button btnRoot = ViewBindings.findChildViewById(rootView, R.id.btn_root);
        if (btnRoot == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_root));
        Button btnShizuku = ViewBindings.findChildViewById(rootView, R.id.btn_shizuku);
        if (btnShizuku == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_shizuku));
        Button btnWireless = ViewBindings.findChildViewById(rootView, R.id.btn_wireless);
        if (btnWireless == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_wireless));
        ProgressBar progress = ViewBindings.findChildViewById(rootView, R.id.progress);
        if (progress == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.progress));
        TextView tvStatus = ViewBindings.findChildViewById(rootView, R.id.tv_status);
        if (tvStatus == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_status));
        // The cast requires the layout root to be a ScrollView; any other root type throws
        // ClassCastException here.
        return new ActivityMainBinding((ScrollView) rootView, btnAdb, btnRoot, btnShizuku, btnWireless, progress, tvStatus);
    }
}
