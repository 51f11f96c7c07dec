/*
 * Holds the current script UI activity and its root view under one lock, and lets other threads
 * block until both are present. Attach and detach replace the references and wake every waiter,
 * which then rechecks readiness.
 */
package com.lx.go.scriptui;

import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public final class ScriptUiRegistry {

    private static final Object LOCK = new Object();

    /**
     * Weak references keep a finished activity from being held in memory; a collected reference
     * also counts as not ready.
     */
    private static WeakReference<ScriptUiActivity> activityRef = new WeakReference<>(null);
    private static WeakReference<ViewGroup> rootRef = new WeakReference<>(null);

    private ScriptUiRegistry() {
    }

    static void attach(ScriptUiActivity activity, ViewGroup root) {
        synchronized (LOCK) {
            activityRef = new WeakReference<>(activity);
            rootRef = new WeakReference<>(root);
            LOCK.notifyAll();
        }
    }

    static void detach(ScriptUiActivity activity) {
        synchronized (LOCK) {
            // Only the registered instance may clear the references, so an old activity detaching
            // after a newer one attached leaves the newer one in place.
            if (activityRef.get() == activity) {
                activityRef = new WeakReference<>(null);
                rootRef = new WeakReference<>(null);
            }
            LOCK.notifyAll();
        }
    }

    public static ScriptUiActivity getActivity() {
        synchronized (LOCK) {
            return activityRef.get();
        }
    }

    public static ViewGroup getRoot() {
        synchronized (LOCK) {
            return rootRef.get();
        }
    }

    public static boolean isReady() {
        synchronized (LOCK) {
            return isReadyLocked();
        }
    }

    public static boolean awaitReady(long timeoutMs) {
        synchronized (LOCK) {
            if (isReadyLocked()) {
                return true;
            }

            // A positive timeout sets a deadline; zero or less waits with no limit, since wait(0)
            // blocks until notified. Example: with a timeout of 5000 and a wake-up at 1200 ms
            // without readiness, it waits about 3800 ms more.
            long deadlineMs = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : 0L;
            while (!isReadyLocked()) {
                long remainingMs = timeoutMs > 0
                        ? deadlineMs - System.currentTimeMillis()
                        : 0L;
                if (timeoutMs > 0 && remainingMs <= 0) {
                    break;
                }

                try {
                    LOCK.wait(timeoutMs > 0 ? Math.max(remainingMs, 0L) : 0L);
                } catch (InterruptedException interruptedException) {
                    // Interruption restores the thread's flag and stops waiting, returning
                    // whatever readiness holds now.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return isReadyLocked();
        }
    }

    public static void finishCurrentActivity() {
        ScriptUiActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(activity::finish);
    }

    private static boolean isReadyLocked() {
        return activityRef.get() != null && rootRef.get() != null;
    }
}
