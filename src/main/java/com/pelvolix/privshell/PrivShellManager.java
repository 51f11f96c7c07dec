package com.pelvolix.privshell;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lx.go.infra.shell.Shell;

/**
 * Whether this app may use the privileged shell. Root grants it when su runs commands as uid 0.
 */
public final class PrivShellManager {

    private static volatile int permissionStatus = PackageManager.PERMISSION_DENIED;

    private PrivShellManager() {
    }

    /**
     * PackageManager.PERMISSION_GRANTED once granted, PERMISSION_DENIED before.
     */
    public static int getPermissionStatus() {
        return permissionStatus;
    }

    /**
     * Blocks while su answers; returns whether the shell is granted afterwards.
     */
    public static boolean requestPermissionByRoot(Context context) {
        String out = Shell.run("su", "-c", "id -u");
        // The last line of su's output is the uid it ran as.
        if (out != null && ("\n" + out.trim()).endsWith("\n0")) {
            permissionStatus = PackageManager.PERMISSION_GRANTED;
        }
        return permissionStatus == PackageManager.PERMISSION_GRANTED;
    }
}
