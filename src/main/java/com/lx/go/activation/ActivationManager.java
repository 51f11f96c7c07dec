package com.lx.go.activation;

import android.content.Context;

import com.lx.go.infra.shell.Shell;
import com.lx.go.script.ScriptConstants;

import java.io.IOException;

/**
 * Checks that the engine's directory and binary are in place before a start.
 */
public class ActivationManager {

    private static final String BINARY_PRESENT = "__BIN_PRESENT__";

    private final String appDir;

    public ActivationManager(Context context) {
        this.appDir = ScriptConstants.APP_DIR_PREFIX + context.getPackageName();
    }

    /**
     * Creates the engine directory when it is missing. Throws when the privileged shell is not
     * granted or the engine binary is not there.
     */
    public void ensureDeploymentIntact() throws IOException {
        String binary = appDir + "/" + ScriptConstants.SCRIPT_BINARY;
        String out = Shell.exec("mkdir -p '" + appDir + "' && [ -f '" + binary + "' ] && echo "
                + BINARY_PRESENT);
        if (out == null) {
            throw new IOException("privileged shell not granted");
        }
        if (!out.contains(BINARY_PRESENT)) {
            throw new IOException("engine binary missing: " + binary);
        }
    }
}
