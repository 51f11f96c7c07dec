/*
 * Before each test, AutoGoControlCenter is started with fakes for the script, overlay, dialog and
 * preview gateways, and the tests then use its port through ControlClient frames or raw HTTP. Each
 * fake records its call as a string in calls. After each test the center is stopped, so the next
 * start gets a fresh server.
 */
package com.lx.go.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lx.go.overlay.InputAlertResult;
import com.lx.go.overlay.OverlayControlGateway;
import com.lx.go.preview.PreviewProcessManager;
import com.lx.go.script.ScriptControlGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class ControlCenterTest {
    /**
     * Fakes run on server threads, hence a thread-safe list; the order of entries is the order of
     * calls.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private int port;

    @Before
    public void startCenter() {
        ScriptControlGateway script = new ScriptControlGateway() {
            public void start() { calls.add("start"); }
            public void start(String args) { calls.add("start " + args); }
            public void pause() { calls.add("pause"); }
            public void resume() { calls.add("resume"); }
            public void stop() { calls.add("stop"); }
            public void attach(String pid) { calls.add("attach " + pid); }
            public void setPid(String pid) { calls.add("pid " + pid); }
        };
        OverlayControlGateway overlay = new OverlayControlGateway() {
            public void showMainUi(String message) { calls.add("show " + message); }
            public void hideMainUi() { calls.add("hide"); }
            public void moveBall(int x, int y) { calls.add("move " + x + "," + y); }
        };
        AutoGoControlCenter.Dialogs dialogs = new AutoGoControlCenter.Dialogs() {
            public void alert(String title, String message) { calls.add("alert " + title + "|" + message); }
            public InputAlertResult inputAlert(String title, String message, String defaultText) {
                // The answer echoes the default text with "!" and confirmed, so the test can tell
                // that the reply came through the fake.
                return new InputAlertResult(defaultText + "!", true);
            }
            public void toast(String message) { calls.add("toast " + message); }
        };
        // Only the two agent handlers are replaced; the rest of the manager keeps its own
        // behaviour.
        PreviewProcessManager preview = new PreviewProcessManager(RuntimeEnvironment.getApplication()) {
            @Override public void handleAgentPid(String payload) { calls.add("agent pid " + payload); }
            @Override public void handleAgentStatus(String payload) { calls.add("agent status " + payload); }
        };
        assertTrue(AutoGoControlCenter.start(RuntimeEnvironment.getApplication(), script, overlay, dialogs, preview));
        port = AutoGoControlCenter.getPort();
    }

    @After
    public void stopCenter() {
        AutoGoControlCenter.stop();
    }

    @Test
    public void runJsAnswersWithTheResultOrTheScriptError() throws Exception {
        try (ControlClient client = new ControlClient(port)) {
            // 40 + 2 gives 42, and adding typeof ui appends "object", so ui must exist as an
            // object in the script scope.
            ControlClient.Frame ok = client.call(ControlServer.COMMAND_RUN_JS,
                    ControlClient.strings("ctx", "var a = 40; a + 2 + (typeof ui)"));
            assertEquals(ControlServer.STATUS_OK, ok.status);
            assertEquals("42object", ok.string(0));
            ControlClient.Frame error = client.call(ControlServer.COMMAND_RUN_JS,
                    ControlClient.strings("ctx", "a;\nnope"));
            assertEquals(ControlServer.STATUS_JS_ERROR, error.status);
            assertTrue(error.string(0), error.string(0).contains("nope") && error.string(0).contains("line 2"));
            // The context belongs to this client, so its messages reach it.
            assertTrue(AutoGoControlCenter.emitMessageToContext("ctx", "hello"));
            // Event frames carry the message as the second string.
            ControlClient.Frame event = client.read();
            assertEquals(ControlServer.STATUS_EVENT, event.status);
            assertEquals("hello", event.string(1));
        }
    }

    @Test
    public void uiCommandsReachTheOverlayAndDialogs() throws Exception {
        try (ControlClient client = new ControlClient(port)) {
            client.call(ControlServer.COMMAND_SHOW_UI, ControlClient.strings("hi"));
            client.call(ControlServer.COMMAND_CLOSE_UI, new byte[0]);
            // ByteBuffer writes big-endian by default, so the eight bytes hold 10 then -5.
            client.call(ControlServer.COMMAND_MOVE_BALL, ByteBuffer.allocate(8).putInt(10).putInt(-5).array());
            client.call(ControlServer.COMMAND_ALERT, ControlClient.strings("T", "M"));
            client.call(ControlServer.COMMAND_TOAST, ControlClient.strings("msg"));
            ControlClient.Frame input = client.call(ControlServer.COMMAND_INPUT_ALERT, ControlClient.strings("T", "M", "abc"));
            assertEquals("{\"text\":\"abc!\",\"confirmed\":true}", input.string(0));
        }
        // inputAlert records nothing, so only five calls are expected.
        assertEquals(List.of("show hi", "hide", "move 10,-5", "alert T|M", "toast msg"), calls);
    }

    @Test
    public void setPidMakesTheClientTheTargetOfWaitingLifecycleEvents() throws Exception {
        // No client has set a pid yet, so the wait gives up and returns false within 100 ms.
        assertFalse(AutoGoControlCenter.emitLifecycleEventAndWait("pause", 100));
        try (ControlClient client = new ControlClient(port)) {
            assertEquals(ControlServer.STATUS_OK, client.call(ControlServer.COMMAND_SET_PID, ControlClient.strings("77")).status);
            assertEquals(List.of("pid 77"), calls);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The emit blocks until the client answers, so it runs on its own thread. The reply
            // echoes the event's messageId with STATUS_OK, which releases it with true.
            Future<Boolean> answered = executor.submit(() -> AutoGoControlCenter.emitLifecycleEventAndWait("pause", 10_000));
            ControlClient.Frame event = client.read();
            assertEquals(ControlServer.STATUS_EVENT_WAIT, event.status);
            assertEquals("pause", event.string(1));
            assertFalse(answered.isDone());
            client.send(event.messageId, ControlServer.STATUS_OK, new byte[0]);
            assertTrue(answered.get());
            executor.shutdown();
        }
    }

    @Test
    public void agentCommandsReachThePreviewManagerAndBindTheAgentContext() throws Exception {
        try (ControlClient client = new ControlClient(port)) {
            // Binding forwards the pid to the preview manager and makes this client the owner of
            // the agent context, so the emitted "go" reaches it.
            client.call(ControlServer.COMMAND_BIND_AGENT, ControlClient.strings("123"));
            client.call(ControlServer.COMMAND_AGENT_STATUS, ControlClient.strings("{\"type\":\"agent_ready\"}"));
            assertEquals(List.of("agent pid 123", "agent status {\"type\":\"agent_ready\"}"), calls);
            assertTrue(AutoGoControlCenter.emitMessageToContext(AutoGoControlCenter.PREVIEW_AGENT_CONTEXT, "go"));
            assertEquals("go", client.read().string(1));
        }
    }

    @Test
    public void unknownCommandAndShortPayloadAreRefused() throws Exception {
        try (ControlClient client = new ControlClient(port)) {
            assertEquals(ControlServer.STATUS_INVALID_COMMAND, client.call(99, new byte[0]).status);
            // Move-ball needs eight bytes; four are refused as an invalid request rather than read
            // short.
            assertEquals(ControlServer.STATUS_INVALID_REQUEST,
                    client.call(ControlServer.COMMAND_MOVE_BALL, new byte[]{0, 0, 0, 1}).status);
        }
    }

    @Test
    public void httpRoutesDriveTheScript() throws Exception {
        // The same port also answers HTTP. A missing pid or malformed JSON gives 400, an unknown
        // path or GET gives 404, and only the three accepted requests reach the gateway.
        assertEquals("HTTP/1.1 200 OK", http("POST", "/script/start", "{\"args\":\"a b\"}"));
        assertEquals("HTTP/1.1 200 OK", http("POST", "/script/attach", "{\"pid\":\"42\"}"));
        assertEquals("HTTP/1.1 200 OK", http("POST", "/script/stop", ""));
        assertEquals("HTTP/1.1 400 Bad Request", http("POST", "/script/attach", "{}"));
        assertEquals("HTTP/1.1 400 Bad Request", http("POST", "/script/start", "{oops"));
        assertEquals("HTTP/1.1 404 Not Found", http("POST", "/script/unknown", ""));
        assertEquals("HTTP/1.1 404 Not Found", http("GET", "/script/stop", ""));
        assertEquals(List.of("start a b", "attach 42", "stop"), calls);
    }

    private String http(String method, String path, String body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: x\r\nContent-Length: " + bytes.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
            InputStream in = socket.getInputStream();
            // readAllBytes returns only when the server closes the connection; only the status
            // line is returned.
            String response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return response.substring(0, response.indexOf("\r\n"));
        }
    }
}
