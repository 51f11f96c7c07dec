/*
 * Registers this device with a control center over HTTPS. initializeDevice posts the trimmed
 * token, the device id kept in a private file (empty before the first success) and a name built
 * from the build manufacturer and model plus any current pairing code. On success it stores the id
 * the server returns. The host:port comes from shared preferences, with a built-in default.
 * Network, JSON and file failures all come back as an error InitResult, never as a thrown
 * exception.
 */
package com.lx.go.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class DeviceInitClient {
    private static final String TAG = "DeviceInit";
    /**
     * Both are in milliseconds, so the connection and each read wait up to ten seconds before
     * timing out.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 10000;
    /**
     * The control center's host:port, kept in these preferences under this key.
     */
    public static final String PREFS = "device_init";
    public static final String KEY_CONTROL_CENTER = "control_center";
    private static final String DEFAULT_CONTROL_CENTER = "203.0.113.10:9090";

    /**
     * Holds only the id as UTF-8 text and does not exist until an initialization succeeds.
     */
    private final File deviceIdFile;
    private final RemoteDebugController remoteDebugController;
    private final SharedPreferences preferences;

    /**
     * Uses the application context for files and preferences, and creates the directory if absent
     * without checking whether mkdirs succeeded; a null controller is replaced by one built on the
     * application context.
     */
    public DeviceInitClient(Context context, RemoteDebugController remoteDebugController) {
        Context appContext = context.getApplicationContext();
        File baseDir = new File(appContext.getFilesDir(), "device-init");
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        deviceIdFile = new File(baseDir, "device_id.txt");
        preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.remoteDebugController = remoteDebugController != null ? remoteDebugController : new RemoteDebugController(appContext);
    }

    public InitResult initializeDevice(String userToken) {
        // A null or blank token returns an error at once, with no network traffic.
        if (userToken == null || userToken.trim().isEmpty()) {
            return InitResult.error("中控码不能为空");
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://" + preferences.getString(KEY_CONTROL_CENTER, DEFAULT_CONTROL_CENTER)
                    + "/api/device/init");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            JSONObject body = new JSONObject();
            body.put("user_token", userToken.trim());
            body.put("device_id", getStoredDeviceId());
            body.put("device_name", buildDeviceName());
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(payload);
            }

            int code = connection.getResponseCode();
            // Status 400 and above reads the error stream so the server's JSON error text can be
            // reported; if that stream is null, readAll gives "" and the JSON parse throws into
            // the catch below.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String responseText = readAll(stream);
            JSONObject response = new JSONObject(responseText);
            // A missing or false success flag counts as failure regardless of the HTTP status.
            if (!response.optBoolean("success", false)) {
                return InitResult.error(response.optString("error", "设备初始化失败"));
            }

            String deviceId = response.optString("device_id", "");
            if (deviceId.isEmpty()) {
                return InitResult.error("服务器未返回 device_id");
            }
            // Stored only after success with a non-empty id; if the write throws, the catch
            // returns an error even though the server accepted the device.
            saveDeviceId(deviceId);

            return InitResult.success(deviceId);
        } catch (Exception e) {
            Log.w(TAG, "initializeDevice failed", e);
            // Falls back to the generic failure text when the exception has no message.
            return InitResult.error(e.getMessage() == null ? "设备初始化失败" : e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns "" when the file is missing or unreadable; trimming drops any surrounding whitespace
     * or trailing newline.
     */
    public String getStoredDeviceId() {
        if (!deviceIdFile.exists()) {
            return "";
        }
        try (FileInputStream inputStream = new FileInputStream(deviceIdFile)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toString(StandardCharsets.UTF_8.name()).trim();
        } catch (IOException e) {
            Log.w(TAG, "getStoredDeviceId failed", e);
            return "";
        }
    }

    private void saveDeviceId(String deviceId) throws IOException {
        // Append is false, so each save replaces the previous id entirely.
        try (FileOutputStream outputStream = new FileOutputStream(deviceIdFile, false)) {
            outputStream.write(deviceId.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        }
    }

    /**
     * Example: manufacturer "Maker" and model "X1" with pairing code "1234" give "Maker X1
     * [1234]"; if both build fields are empty the base is "Android Device". The pairing code is
     * dereferenced directly, so it must not be null.
     */
    private String buildDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String base = (manufacturer + " " + model).trim();
        if (base.isEmpty()) {
            base = "Android Device";
        }
        String pairingCode = remoteDebugController.currentPairingCode();
        if (!pairingCode.isEmpty()) {
            base = base + " [" + pairingCode + "]";
        }
        return base;
    }

    /**
     * Lines are joined without separators, dropping newlines, which still leaves valid JSON; a
     * null stream yields "".
     */
    private String readAll(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Immutable outcome: a success carries the id and an empty message, an error carries the
     * message and an empty id.
     */
    public static class InitResult {
        private final boolean success;
        private final String deviceId;
        private final String message;

        private InitResult(boolean success, String deviceId, String message) {
            this.success = success;
            this.deviceId = deviceId;
            this.message = message;
        }

        public static InitResult success(String deviceId) {
            return new InitResult(true, deviceId, "");
        }

        public static InitResult error(String message) {
            return new InitResult(false, "", message);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getMessage() {
            return message;
        }
    }
}
