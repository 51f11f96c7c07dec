/*
 * Opens a dedicated activity for script-built UI and lets callers wait for it, reach its root view
 * group, post work to its UI thread, clear it or close it. Readiness and the live activity come
 * from ScriptUiRegistry, and every launch is started on the main thread.
 */
package com.lx.go.scriptui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public final class ScriptUiController {

    private static final long DEFAULT_READY_TIMEOUT_MS = 5_000L;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ScriptUiController(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    public boolean open() {
        return openAndWait(DEFAULT_READY_TIMEOUT_MS);
    }

    /**
     * If the activity is already ready, it is relaunched to bring it forward and the call
     * succeeds. On the main thread the call cannot block, since the activity it starts is created
     * on that same thread, so it returns readiness right after requesting the launch. On any other
     * thread it waits up to timeoutMs.
     */
    public boolean openAndWait(long timeoutMs) {
        if (isReady()) {
            launchActivity();
            return true;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            launchActivity();
            return isReady();
        }

        launchActivity();
        return awaitReady(timeoutMs);
    }

    public boolean awaitReady(long timeoutMs) {
        // Zero or negative timeouts fall back to the 5000 ms default rather than waiting forever.
        return ScriptUiRegistry.awaitReady(timeoutMs > 0 ? timeoutMs : DEFAULT_READY_TIMEOUT_MS);
    }

    public boolean isReady() {
        return ScriptUiRegistry.isReady();
    }

    public ScriptUiActivity getActivity() {
        return ScriptUiRegistry.getActivity();
    }

    public Context getContext() {
        return ScriptUiRegistry.getActivity();
    }

    public ViewGroup getRoot() {
        return ScriptUiRegistry.getRoot();
    }

    public void runOnUiThread(Runnable runnable) {
        ScriptUiActivity activity = ScriptUiRegistry.getActivity();
        // Without a live activity the runnable is dropped, not queued.
        if (activity != null && runnable != null) {
            activity.runOnUiThread(runnable);
        }
    }

    public void clear() {
        ScriptUiActivity activity = ScriptUiRegistry.getActivity();
        ViewGroup root = ScriptUiRegistry.getRoot();
        if (activity != null && root != null) {
            activity.runOnUiThread(root::removeAllViews);
        }
    }

    public void close() {
        ScriptUiRegistry.finishCurrentActivity();
    }

    private void launchActivity() {
        Runnable starter = () -> {
            Intent intent = new Intent(appContext, ScriptUiActivity.class);
            // NEW_TASK is needed because the start uses the application context; CLEAR_TOP with
            // SINGLE_TOP reuses an existing instance instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appContext.startActivity(intent);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            starter.run();
        } else {
            mainHandler.post(starter);
        }
    }
}
