/*
 * Gives scripts a bare FrameLayout root by registering this activity with ScriptUiRegistry from
 * create until destroy.
 */
package com.lx.go.scriptui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * An empty screen whose root scripts fill through ScriptUiController.
 */
public class ScriptUiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        ScriptUiRegistry.attach(this, root);
    }

    @Override
    protected void onDestroy() {
        // Detaches before super.onDestroy so scripts cannot reach a destroyed root.
        ScriptUiRegistry.detach(this);
        super.onDestroy();
    }
}
