/*
 * Holds the settings for one preview session as an immutable value, normalizing them once in the
 * full constructor so that readers such as the start payload builder need no further checks. The
 * shorter constructors delegate to it with an empty profile and a zero I-frame interval.
 */
package com.lx.go.preview;

public final class PreviewProcessConfig {
    /**
     * PreviewProcessManager.start rejects a config whose device id, session id or server is empty
     * after trimming.
     */
    private final String deviceId;
    private final String sessionId;
    private final String server;
    private final int width;
    private final int height;
    private final int bitrate;
    private final int fps;
    private final String orientation;
    private final String profile;
    /**
     * Zero when left out or negative; the start payload still sends it, as 0 in that case.
     */
    private final int iFrameIntervalSeconds;

    public PreviewProcessConfig(String deviceId,
                                String sessionId,
                                String server,
                                int width,
                                int height,
                                int bitrate,
                                int fps,
                                String orientation) {
        this(deviceId, sessionId, server, width, height, bitrate, fps, orientation, "", 0);
    }

    public PreviewProcessConfig(String deviceId,
                                String sessionId,
                                String server,
                                int width,
                                int height,
                                int bitrate,
                                int fps,
                                String orientation,
                                String profile) {
        this(deviceId, sessionId, server, width, height, bitrate, fps, orientation, profile, 0);
    }

    /**
     * Strings are trimmed, with null turned into an empty string, and negative numbers are clamped
     * to zero, so width -5 becomes 0 while 1280 is kept. The profile is also lowercased, so " High
     * " becomes "high".
     */
    public PreviewProcessConfig(String deviceId,
                                String sessionId,
                                String server,
                                int width,
                                int height,
                                int bitrate,
                                int fps,
                                String orientation,
                                String profile,
                                int iFrameIntervalSeconds) {
        this.deviceId = normalize(deviceId);
        this.sessionId = normalize(sessionId);
        this.server = normalize(server);
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.bitrate = Math.max(0, bitrate);
        this.fps = Math.max(0, fps);
        this.orientation = normalize(orientation);
        this.profile = normalize(profile).toLowerCase();
        this.iFrameIntervalSeconds = Math.max(0, iFrameIntervalSeconds);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getServer() {
        return server;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFps() {
        return fps;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getProfile() {
        return profile;
    }

    public int getIFrameIntervalSeconds() {
        return iFrameIntervalSeconds;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
