/*
 * Decides from plain values whether a preview session should start or stop, trimming session ids
 * and treating null as empty.
 */
package com.lx.go.preview;

/**
 * Pure session policy helpers for the preview runtime.
 */
public final class PreviewSessionPolicy {
    private PreviewSessionPolicy() {
    }

    public static boolean shouldStartPreview(boolean previewEnabled,
                                             String incomingSessionId,
                                             String activeSessionId,
                                             boolean previewRunning) {
        if (!previewEnabled) {
            return false;
        }
        if (previewRunning) {
            return false;
        }
        String incoming = normalize(incomingSessionId);
        String active = normalize(activeSessionId);
        // Starts only for a non-empty incoming id equal to the active one after trimming, so " s1
        // " against "s1" gives true and empty against empty gives false.
        return !incoming.isEmpty() && incoming.equals(active);
    }

    public static boolean shouldStopPreview(boolean previewRunning,
                                            String endedSessionId) {
        return previewRunning && !normalize(endedSessionId).isEmpty();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
