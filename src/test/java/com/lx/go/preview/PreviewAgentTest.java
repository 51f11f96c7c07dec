/*
 * Tests PreviewProcessManager against a stub preview-agent binary, which is launched through the
 * privileged shell. AutoGoControlCenter runs with the manager registered, and the manager's
 * listener appends each stop reason to a thread-safe list. After each test, the manager is told
 * the service is going away and the control center is stopped. Status JSON handling and the pure
 * PreviewSessionPolicy decisions are checked directly, without an agent.
 */
package com.lx.go.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lx.go.control.AutoGoControlCenter;
import com.lx.go.infra.TestShell;
import com.lx.go.infra.shell.Shell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PreviewAgentTest {
    /**
     * Reasons are added from other threads while the test polls the list, so a concurrent list is
     * used.
     */
    private final List<String> stopped = new CopyOnWriteArrayList<>();
    private PreviewProcessManager manager;

    @Before
    public void startCenter() throws Exception {
        TestShell.setGranted(true);
        manager = new PreviewProcessManager(RuntimeEnvironment.getApplication());
        manager.setListener(stopped::add);
        // The control center gets this manager; its other collaborators are null here.
        AutoGoControlCenter.start(RuntimeEnvironment.getApplication(), null, null, null, manager);
    }

    @After
    public void stopCenter() {
        manager.onServiceDestroy();
        AutoGoControlCenter.stop();
    }

    private static PreviewProcessConfig config(String deviceId, String sessionId, String server) {
        // Only the device id, session id and server vary between tests; the remaining settings
        // stay fixed.
        return new PreviewProcessConfig(deviceId, sessionId, server, 720, 1280, 4_000_000, 30, "portrait");
    }

    private static void deployAgent() {
        // Installs the stub at the binary path the manager derives from the device id
        // "preview-test".
        String dir = PreviewAgentRuntimePaths.rootDir("preview-test");
        Shell.exec("mkdir -p " + dir + " && cp " + new File("stubs/preview-agent/preview-agent").getAbsolutePath()
                + " " + PreviewAgentRuntimePaths.binaryPath("preview-test"));
    }

    @Test
    public void previewStartsAndStopsThroughTheAgent() throws Exception {
        deployAgent();
        PreviewProcessManager.StartResult started = manager.start(config("preview-test", "s1", "srv:1"));
        assertTrue(started.getMessage(), started.isSuccess());
        // The transport mode reported by the stub agent is passed through to the result.
        assertEquals("stub-tcp", started.getTransportMode());
        assertTrue(manager.stop("s1", "done").isSuccess());
        long deadline = System.currentTimeMillis() + 10_000;
        // The stop reason arrives asynchronously, so the list is polled for up to 10 seconds.
        while (stopped.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Exactly one reason, "stopped", is delivered.
        assertEquals(List.of("stopped"), stopped);
        manager.onControlDisconnected("test over");
        // After the control disconnect, pgrep prints nothing, so no process matches the agent's
        // pattern.
        assertEquals("", Shell.exec("pgrep -f '" + PreviewAgentRuntimePaths.processPattern("preview-test") + "'"));
    }

    @Test
    public void theUsersImeComesBackAfterTwoStartsAndOneStop() {
        deployAgent();
        // The user's IME must survive two starts: the second start must not save the app's IME as
        // the one to restore.
        Shell.exec("ime set user/.Keyboard");
        assertTrue(manager.start(config("preview-test", "s1", "srv:1")).isSuccess());
        assertEquals("com.lx.go/.IME", Shell.exec("settings get secure default_input_method").trim());
        assertTrue(manager.start(config("preview-test", "s2", "srv:1")).isSuccess());
        manager.stop("s2", "done");
        assertEquals("user/.Keyboard", Shell.exec("settings get secure default_input_method").trim());
    }

    @Test
    public void missingFieldsAreRejectedAndAnAgentThatNeverBindsGivesItsLog() {
        // Fields are checked as trimmed text, and each missing field (session id, server, device
        // id) gives a message naming it.
        assertEquals("预览会话缺少 session_id", manager.start(config("d", " ", "srv")).getMessage());
        assertEquals("预览会话缺少 server", manager.start(config("d", "s", "")).getMessage());
        assertEquals("预览会话缺少 device_id", manager.start(config("", "s", "srv")).getMessage());
        // The directory exists but holds no agent binary, so the start fails and the message
        // includes the agent binary's path.
        Shell.exec("mkdir -p " + PreviewAgentRuntimePaths.rootDir("no-agent"));
        PreviewProcessManager.StartResult result = manager.start(config("no-agent", "s", "srv"));
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().startsWith("预览代理未连接: ")
                && result.getMessage().contains("/data/local/tmp/no-agent/preview-agent"));
    }

    @Test
    public void errorStatusesEndTheCaptureAndOthersDoNot() {
        // A running status reaches no listener; both error types stop the capture and pass their
        // message on as the reason.
        manager.handleAgentStatus("{\"type\":\"preview_running\",\"message\":\"tcp\"}");
        manager.handleAgentStatus("{\"type\":\"preview_error\",\"message\":\"encoder\"}");
        manager.handleAgentStatus("{\"type\":\"agent_error\",\"message\":\"crash\"}");
        assertEquals(List.of("encoder", "crash"), stopped);
    }

    @Test
    public void sessionPolicyStartsOnlyTheActiveSessionAndStopsOnAnyEndedOne() {
        // shouldStartPreview holds only when the first flag is true, the last is false, and both
        // session ids match after trimming and are non-blank.
        assertTrue(PreviewSessionPolicy.shouldStartPreview(true, " s1 ", "s1", false));
        assertFalse(PreviewSessionPolicy.shouldStartPreview(false, "s1", "s1", false));
        assertFalse(PreviewSessionPolicy.shouldStartPreview(true, "s1", "s1", true));
        assertFalse(PreviewSessionPolicy.shouldStartPreview(true, "s1", "s2", false));
        assertFalse(PreviewSessionPolicy.shouldStartPreview(true, "", "", false));
        // shouldStopPreview holds when the flag is true and the session id is non-blank.
        assertTrue(PreviewSessionPolicy.shouldStopPreview(true, "other"));
        assertFalse(PreviewSessionPolicy.shouldStopPreview(true, " "));
        assertFalse(PreviewSessionPolicy.shouldStopPreview(false, "s1"));
    }
}
