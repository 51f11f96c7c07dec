package com.lx.go.common;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * An interrupt ends the sleep early and stays set on the thread for the caller to see.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
