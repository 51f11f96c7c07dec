/*
 * Robolectric tests of the privileged shell and of the activation check that depends on it.
 * TestShell flips the grant in static state. Shell.exec returns null while the shell is ungranted.
 * After requestPermissionByRoot, it runs commands as uid 0 and merges stderr into the returned
 * text. ensureDeploymentIntact reports each unmet precondition as an IOException with its own
 * message.
 */
package com.lx.go.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lx.go.activation.ActivationManager;
import com.lx.go.infra.shell.Shell;
import com.pelvolix.privshell.PrivShellManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void shellAnswersWithMergedOutputOnlyOnceRootGrantsIt() throws Exception {
        TestShell.setGranted(false);
        // An ungranted shell gives null, not an empty string.
        assertNull(Shell.exec("echo hi"));
        assertTrue(PrivShellManager.requestPermissionByRoot(RuntimeEnvironment.getApplication()));
        assertEquals(0, PrivShellManager.getPermissionStatus());
        // The stderr line appears among the stdout lines in order, and "id -u" printing 0 shows
        // the commands run as root.
        assertEquals("out\nerr\n0\n", Shell.exec("echo out; echo err >&2; id -u"));
    }

    @Test
    public void activationMakesTheEngineDirAndNeedsTheBinary() throws Exception {
        File dir = new File("/data/local/tmp/com.lx.go.activationtest");
        // Overriding the package name points the engine directory at a test-only path instead of
        // the app's own.
        ActivationManager activation = new ActivationManager(new android.content.ContextWrapper(
                RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.lx.go.activationtest";
            }
        });
        TestShell.setGranted(false);
        assertThrows(activation, "privileged shell not granted");
        TestShell.setGranted(true);
        Shell.exec("rm -rf " + dir);
        // With the directory removed, the check recreates it and then fails on the missing app
        // binary.
        assertThrows(activation, "engine binary missing: " + dir + "/app");
        assertTrue(dir.isDirectory());
        Shell.exec("touch " + dir + "/app");
        // An empty file named app is enough for the check to pass.
        activation.ensureDeploymentIntact();
        Shell.exec("rm -rf " + dir);
    }

    private static void assertThrows(ActivationManager activation, String message) {
        try {
            activation.ensureDeploymentIntact();
            // fail throws AssertionError, which the IOException catch does not take, so a call
            // that does not throw fails the test.
            fail();
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
