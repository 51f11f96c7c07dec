/*
 * Builds the JSON text messages sent to the preview agent and reads the agent's status replies.
 * Writing uses plain string concatenation and reading uses a regular expression. The builders
 * escape backslashes and quotes in each string value. The parser collects only string-valued
 * fields and maps four known keys onto an AgentStatus, which trims them. The message type names
 * are shared constants, so callers can compare a received status type against them.
 */
package com.lx.go.preview;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PreviewAgentProtocol {
    public static final String TYPE_CONTROL_CONNECTED = "control_connected";
    public static final String TYPE_CONTROL_DISCONNECTED = "control_disconnected";
    public static final String TYPE_PREVIEW_START = "preview_start";
    public static final String TYPE_PREVIEW_STOP = "preview_stop";
    public static final String TYPE_PREVIEW_RUNNING = "preview_running";
    public static final String TYPE_PREVIEW_STOPPED = "preview_stopped";
    public static final String TYPE_PREVIEW_ERROR = "preview_error";
    public static final String TYPE_AGENT_READY = "agent_ready";
    public static final String TYPE_AGENT_ERROR = "agent_error";
    public static final String TYPE_AGENT_SHUTDOWN = "agent_shutdown";

    /**
     * Matches one "key":"value" pair: group 1 is the key and group 2 the raw value, where an
     * escaped character such as \" counts as part of the value rather than its end. Numeric or
     * boolean fields never match, and pairs inside nested objects match just like top-level ones.
     */
    private static final Pattern STRING_FIELD_PATTERN = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"");

    private PreviewAgentProtocol() {
    }

    /**
     * A null config still yields a complete message, with every string field empty and every
     * number zero. Values come from the config already trimmed and clamped, so only escaping is
     * applied here.
     */
    public static String buildPreviewStartPayload(PreviewProcessConfig config) {
        String sessionId = config == null ? "" : config.getSessionId();
        String server = config == null ? "" : config.getServer();
        int width = config == null ? 0 : config.getWidth();
        int height = config == null ? 0 : config.getHeight();
        int fps = config == null ? 0 : config.getFps();
        int bitrate = config == null ? 0 : config.getBitrate();
        int iFrameIntervalSeconds = config == null ? 0 : config.getIFrameIntervalSeconds();
        String orientation = config == null ? "" : config.getOrientation();
        String profile = config == null ? "" : config.getProfile();
        String deviceId = config == null ? "" : config.getDeviceId();
        return "{"
                + "\"type\":\"" + escape(TYPE_PREVIEW_START) + "\","
                + "\"device_id\":\"" + escape(deviceId) + "\","
                + "\"session_id\":\"" + escape(sessionId) + "\","
                + "\"server\":\"" + escape(server) + "\","
                + "\"width\":" + width + ","
                + "\"height\":" + height + ","
                + "\"fps\":" + fps + ","
                + "\"bitrate\":" + bitrate + ","
                + "\"i_frame_interval_seconds\":" + iFrameIntervalSeconds + ","
                + "\"orientation\":\"" + escape(orientation) + "\","
                + "\"profile\":\"" + escape(profile) + "\""
                + "}";
    }

    /**
     * Null arguments become empty strings, and both values are trimmed before escaping.
     */
    public static String buildPreviewStopPayload(String sessionId, String reason) {
        return "{"
                + "\"type\":\"" + escape(TYPE_PREVIEW_STOP) + "\","
                + "\"session_id\":\"" + escape(safe(sessionId)) + "\","
                + "\"reason\":\"" + escape(safe(reason)) + "\""
                + "}";
    }

    public static String buildSimpleCommandPayload(String type, String message) {
        return "{"
                + "\"type\":\"" + escape(safe(type)) + "\","
                + "\"message\":\"" + escape(safe(message)) + "\""
                + "}";
    }

    /**
     * Scans every pair in order, so when a key repeats the last one wins; unknown keys are
     * skipped, and a null payload gives an all-empty status. For example
     * {"type":"preview_error","message":"say \"hi\""} yields type preview_error and message say
     * "hi".
     */
    public static AgentStatus parseAgentStatusPayload(String payload) {
        String type = "";
        String sessionId = "";
        String deviceId = "";
        String message = "";
        Matcher matcher = STRING_FIELD_PATTERN.matcher(payload == null ? "" : payload);
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = unescape(matcher.group(2));
            if ("type".equals(key)) {
                type = value;
            } else if ("session_id".equals(key)) {
                sessionId = value;
            } else if ("device_id".equals(key)) {
                deviceId = value;
            } else if ("message".equals(key)) {
                message = value;
            }
        }
        return new AgentStatus(type, sessionId, deviceId, message);
    }

    private static String escape(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Reverses escape by turning \" back into a quote, then \\ back into one backslash.
     */
    private static String unescape(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Immutable result of parsing one status message; every field is trimmed and never null.
     */
    public static final class AgentStatus {
        private final String type;
        private final String sessionId;
        private final String deviceId;
        private final String message;

        public AgentStatus(String type, String sessionId, String deviceId, String message) {
            this.type = safe(type);
            this.sessionId = safe(sessionId);
            this.deviceId = safe(deviceId);
            this.message = safe(message);
        }

        public String getType() {
            return type;
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getMessage() {
            return message;
        }
    }
}
