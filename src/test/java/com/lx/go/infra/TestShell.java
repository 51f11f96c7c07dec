package com.lx.go.infra;

import com.pelvolix.privshell.PrivShellManager;

import java.lang.reflect.Field;

/**
 * Sets the privileged shell's grant for a test, since it lives in static state.
 */
public final class TestShell {
    private TestShell() {
    }

    public static void setGranted(boolean granted) throws Exception {
        Field status = PrivShellManager.class.getDeclaredField("permissionStatus");
        status.setAccessible(true);
        status.setInt(null, granted ? 0 : -1);
    }
}
