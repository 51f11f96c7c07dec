/*
 * Binds the floating_input_alert layout, a LinearLayout root holding a title, a message, an
 * editable text field and two buttons known only as btn1 and btn2. Both inflate overloads route
 * through bind, which resolves the five IDs in turn and throws a NullPointerException with the
 * resource name of the first absent one. The resulting object keeps the root private and exposes
 * each child as a public final field, so references stay fixed for the binding's lifetime.
 */
package com.lx.go.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lx.go.R;

public final class FloatingInputAlertBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull public final Button floatingInputBtn1;
    @NonNull public final Button floatingInputBtn2;
    /**
     * Typed as EditText, so bind's assignment fails with ClassCastException if the layout puts a
     * plain TextView under this ID.
     */
    @NonNull public final EditText floatingInputEditText;
    @NonNull public final TextView floatingInputMessage;
    @NonNull public final TextView floatingInputTitle;

    /**
     * Private so instances exist only after bind has found every view; parameters follow the field
     * order.
     */
    private FloatingInputAlertBinding(@NonNull LinearLayout rootView,
                                      @NonNull Button floatingInputBtn1,
                                      @NonNull Button floatingInputBtn2,
                                      @NonNull EditText floatingInputEditText,
                                      @NonNull TextView floatingInputMessage,
                                      @NonNull TextView floatingInputTitle) {
        this.rootView = rootView;
        this.floatingInputBtn1 = floatingInputBtn1;
        this.floatingInputBtn2 = floatingInputBtn2;
        this.floatingInputEditText = floatingInputEditText;
        this.floatingInputMessage = floatingInputMessage;
        this.floatingInputTitle = floatingInputTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FloatingInputAlertBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FloatingInputAlertBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // Uses the parent for layout parameters only; attachment happens below through addView,
        // which needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.floating_input_alert, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FloatingInputAlertBinding bind(@NonNull View root) {
        // Each lookup searches beneath root by ID and is checked at once, so a layout missing
        // floating_input_edit_text fails after both buttons are found and before the message and
        // title are looked up.
        Button btn1 = ViewBindings.findChildViewById(root, R.id.floating_input_btn1);
        if (btn1 == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.floating_input_btn1));
        }
        Button btn2 = ViewBindings.findChildViewById(root, R.id.floating_input_btn2);
        if (btn2 == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.floating_input_btn2));
        }
        EditText edit = ViewBindings.findChildViewById(root, R.id.floating_input_edit_text);
        if (edit == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.floating_input_edit_text));
        }
        TextView message = ViewBindings.findChildViewById(root, R.id.floating_input_message);
        if (message == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.floating_input_message));
        }
        TextView title = ViewBindings.findChildViewById(root, R.id.floating_input_title);
        if (title == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.floating_input_title));
        }
        // The root cast requires a LinearLayout at the top of the layout; any other type throws
        // ClassCastException.
        return new FloatingInputAlertBinding((LinearLayout) root, btn1, btn2, edit, message, title);
    }
}
