/*
 * Receiving side of the shell-starter interface: startShellDex runs the given file with sh and
 * reports whether it exited with status 0, and destroy ends the hosting process.
 */
package com.lx.go.shizuku;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ShizukuShellStarterService extends IShizukuShellStarter.Stub {

    private static final String TAG = "AutoGoShizuku";

    @Override
    public boolean startShellDex(String tempShellPath) {
        try {
            // Standard error is merged into standard output so a single drain empties both; any
            // failure, including a null path or an interruption, is logged and reported as false.
            Process process = new ProcessBuilder("sh", tempShellPath)
                    .redirectErrorStream(true)
                    .start();
            drainProcessOutput(process);
            return process.waitFor() == 0;
        } catch (Exception exception) {
            Log.w(TAG, "failed to start shell.dex via Shizuku", exception);
            return false;
        }
    }

    @Override
    public void destroy() {
        System.exit(0);
    }

    // Drains the process output so the child does not block on a full pipe.
    private void drainProcessOutput(Process process) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream(),
                StandardCharsets.UTF_8
        ))) {
            while (reader.readLine() != null) {
            }
        } catch (Exception ignored) {
        }
    }
}
