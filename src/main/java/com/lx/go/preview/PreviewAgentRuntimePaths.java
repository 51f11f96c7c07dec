/*
 * Builds every per-device agent location under /data/local/tmp/ from the trimmed device id.
 */
package com.lx.go.preview;

public final class PreviewAgentRuntimePaths {
    public static final String AGENT_BINARY_NAME = "preview-agent";

    private static final String AGENT_ROOT_PREFIX = "/data/local/tmp/";

    private PreviewAgentRuntimePaths() {
    }

    public static String rootDir(String deviceId) {
        return AGENT_ROOT_PREFIX + safe(deviceId);
    }

    public static String binaryPath(String deviceId) {
        return rootDir(deviceId) + "/" + AGENT_BINARY_NAME;
    }

    public static String logPath(String deviceId) {
        return binaryPath(deviceId) + ".log";
    }

    public static String pidPath(String deviceId) {
        return binaryPath(deviceId) + ".pid";
    }

    /**
     * Read as a regular expression, [p] matches only p, so this matches the agent's path while the
     * pattern text itself never contains the literal name.
     */
    public static String processPattern(String deviceId) {
        return rootDir(deviceId) + "/[p]review-agent";
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
