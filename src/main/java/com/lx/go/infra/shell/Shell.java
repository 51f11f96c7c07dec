package com.lx.go.infra.shell;

import android.content.pm.PackageManager;
import android.util.Log;

import com.pelvolix.privshell.PrivShellManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs commands in the privileged shell (su).
 */
public final class Shell {

    private static final String TAG = "Shell";

    private Shell() {
    }

    /**
     * Blocks until the command exits and returns its stdout and stderr merged. Returns null while
     * the privileged shell is not granted or the command cannot be run.
     */
    public static String exec(String command) {
        if (PrivShellManager.getPermissionStatus() != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return run("su", "-c", command);
    }

    /**
     * Runs argv directly, without the permission check. Returns null when it cannot be run.
     */
    public static String run(String... argv) {
        try {
            Process process = new ProcessBuilder(argv).redirectErrorStream(true).start();
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            process.waitFor();
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Log.w(TAG, "exec failed: " + e.getMessage());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }
}
