/*
 * Runs a single control server on the engine's port and answers two kinds of traffic. Binary
 * commands run JavaScript, show or move the overlay, set the script pid, show dialogs and bind the
 * preview agent; HTTP POST routes start, stop, pause, resume or attach the script. start builds a
 * center holding the gateways it was given, hands it to a ControlServer as both handlers, and
 * publishes that server in a static field only once it has bound. The static emit methods read
 * that field under the class lock, so calls made before start or after stop return false.
 */
package com.lx.go.control;

import android.content.Context;

import com.lx.go.overlay.InputAlertResult;
import com.lx.go.overlay.OverlayControlGateway;
import com.lx.go.preview.PreviewProcessManager;
import com.lx.go.script.ScriptControlGateway;
import com.lx.go.script.js.JavaScriptEngine;
import com.lx.go.script.js.JavaScriptEngines;
import com.lx.go.script.js.JavaScriptExecutionException;
import com.lx.go.scriptui.ScriptUiController;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Owns the control server on the engine's port and serves its binary commands and HTTP routes.
 * One center runs at a time; the static members reach it from the rest of the app.
 */
public final class AutoGoControlCenter implements ControlServer.Handler, HttpControlServer.Handler {

    /**
     * Also the port that getPort reports when no server is running.
     */
    public static final int DEFAULT_PORT = 18520;
    /**
     * Context id that COMMAND_BIND_AGENT binds the sending client to.
     */
    public static final String PREVIEW_AGENT_CONTEXT = "__preview_agent__";

    /**
     * The running server, or null before start, after stop, or when the last start failed to bind;
     * guarded by the class lock.
     */
    private static ControlServer server;

    /**
     * The floating windows that the engine's alert and toast commands show. Each call returns once
     * the window is shown; inputAlert returns once a button is tapped.
     */
    public interface Dialogs {
        void alert(String title, String message);

        InputAlertResult inputAlert(String title, String message, String defaultText);

        void toast(String message);
    }

    private final ScriptControlGateway script;
    private final OverlayControlGateway overlay;
    private final Dialogs dialogs;
    private final PreviewProcessManager preview;
    private final ScriptUiController scriptUi;
    /**
     * Each center gets its own engine, so a new start evaluates scripts in a fresh engine.
     */
    private final JavaScriptEngine javaScript = JavaScriptEngines.rhino();
    /**
     * Instance reference used by handle to bind owners; start sets it before the server starts, so
     * requests never see it null.
     */
    private ControlServer controlServer;

    private AutoGoControlCenter(Context context, ScriptControlGateway script, OverlayControlGateway overlay,
                                Dialogs dialogs, PreviewProcessManager preview) {
        this.script = script;
        this.overlay = overlay;
        this.dialogs = dialogs;
        this.preview = preview;
        this.scriptUi = new ScriptUiController(context);
    }

    /**
     * Stops any running center, then binds the first free port from DEFAULT_PORT up.
     */
    public static synchronized boolean start(Context context, ScriptControlGateway script,
                                             OverlayControlGateway overlay, Dialogs dialogs,
                                             PreviewProcessManager preview) {
        // Stopping first frees the old server before the new one binds; the class lock keeps a
        // concurrent start or stop from interleaving with this sequence.
        stop();
        AutoGoControlCenter center = new AutoGoControlCenter(context, script, overlay, dialogs, preview);
        ControlServer controlServer = new ControlServer(DEFAULT_PORT, center, center);
        center.controlServer = controlServer;
        // When the server reports an unexpected stop, the preview manager is told that the control
        // link is gone.
        controlServer.setUnexpectedStopListener(
                () -> preview.onControlDisconnected("control server stopped"));
        // On failure the static field stays null, because stop already cleared it, so getPort
        // falls back to DEFAULT_PORT and the emit methods return false.
        if (!controlServer.start()) {
            return false;
        }
        server = controlServer;
        return true;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static synchronized int getPort() {
        return server == null ? DEFAULT_PORT : server.getPort();
    }

    private static synchronized ControlServer current() {
        return server;
    }

    /**
     * The server is read under the lock but called outside it, so a slow send does not block start
     * or stop.
     */
    public static boolean emitLifecycleEvent(String event) {
        ControlServer controlServer = current();
        return controlServer != null && controlServer.emitLifecycleEvent(event);
    }

    /**
     * Returns whether the script owner answered OK within the time-out.
     */
    public static boolean emitLifecycleEventAndWait(String event, long timeoutMillis) {
        ControlServer controlServer = current();
        return controlServer != null && controlServer.emitLifecycleEventAndWait(event, timeoutMillis);
    }

    public static boolean emitMessageToContext(String contextId, String message) {
        ControlServer controlServer = current();
        return controlServer != null && controlServer.emitMessageToContext(contextId, message);
    }

    @Override
    public ControlServer.Response handle(ControlServer.Request request) {
        // Fields are read from the payload in the order the sender wrote them, so each case must
        // keep that sequence; a read failure throws IOException and is answered as
        // STATUS_INVALID_REQUEST.
        int messageId = request.getMessageId();
        ByteBuffer payload = ControlServer.payloadBuffer(request);
        try {
            switch (request.getCommand()) {
                case ControlServer.COMMAND_RUN_JS: {
                    String contextId = ControlServer.readString(payload);
                    String source = ControlServer.readString(payload);
                    // The sender becomes the owner of this context before evaluation, and the ui
                    // binding is set on every call, so each context sees the same
                    // ScriptUiController.
                    controlServer.bindContextOwner(contextId, request.getClientId());
                    javaScript.putBinding(contextId, "ui", scriptUi);
                    try {
                        return ControlServer.ok(messageId, javaScript.eval(contextId, source));
                    } catch (JavaScriptExecutionException e) {
                        return ControlServer.error(messageId, ControlServer.STATUS_JS_ERROR, e.getMessage());
                    }
                }
                case ControlServer.COMMAND_SHOW_UI:
                    overlay.showMainUi(ControlServer.readString(payload));
                    return ControlServer.ok(messageId);
                case ControlServer.COMMAND_CLOSE_UI:
                    overlay.hideMainUi();
                    return ControlServer.ok(messageId);
                case ControlServer.COMMAND_MOVE_BALL: {
                    // x is read into a local before y to keep the payload order visible.
                    int x = ControlServer.readInt(payload);
                    overlay.moveBall(x, ControlServer.readInt(payload));
                    return ControlServer.ok(messageId);
                }
                case ControlServer.COMMAND_SET_PID:
                    script.setPid(ControlServer.readString(payload));
                    // The client that reports the pid becomes the script owner, the one
                    // emitLifecycleEventAndWait waits on.
                    controlServer.bindScriptOwner(request.getClientId());
                    return ControlServer.ok(messageId);
                case ControlServer.COMMAND_ALERT: {
                    String title = ControlServer.readString(payload);
                    dialogs.alert(title, ControlServer.readString(payload));
                    return ControlServer.ok(messageId);
                }
                case ControlServer.COMMAND_INPUT_ALERT: {
                    String title = ControlServer.readString(payload);
                    String message = ControlServer.readString(payload);
                    // Blocks this request until the dialog is answered; the reply is JSON such as
                    // {"text":"abc","confirmed":true}.
                    InputAlertResult result = dialogs.inputAlert(title, message, ControlServer.readString(payload));
                    JSONObject reply = new JSONObject();
                    reply.put("text", result.getText());
                    reply.put("confirmed", result.isConfirmed());
                    return ControlServer.ok(messageId, reply.toString());
                }
                case ControlServer.COMMAND_TOAST:
                    dialogs.toast(ControlServer.readString(payload));
                    return ControlServer.ok(messageId);
                case ControlServer.COMMAND_BIND_AGENT: {
                    String pid = ControlServer.readString(payload);
                    controlServer.bindContextOwner(PREVIEW_AGENT_CONTEXT, request.getClientId());
                    preview.handleAgentPid(pid);
                    return ControlServer.ok(messageId);
                }
                case ControlServer.COMMAND_AGENT_STATUS:
                    preview.handleAgentStatus(ControlServer.readString(payload));
                    return ControlServer.ok(messageId);
                default:
                    return ControlServer.error(messageId, ControlServer.STATUS_INVALID_COMMAND,
                            "unknown command " + request.getCommand());
            }
        } catch (IOException e) {
            // Payload read failures mean a malformed request, while JSON failures can only come
            // from building the reply and count as internal errors.
            return ControlServer.error(messageId, ControlServer.STATUS_INVALID_REQUEST, e.getMessage());
        } catch (org.json.JSONException e) {
            return ControlServer.error(messageId, ControlServer.STATUS_INTERNAL_ERROR, e.getMessage());
        }
    }

    @Override
    public HttpControlServer.Response handle(HttpControlServer.Request request) {
        JSONObject body;
        try {
            // A blank body is treated as {}, so routes without parameters can be called with no
            // body; a body that is not JSON gets a 400 before any route runs.
            body = request.getBody().trim().isEmpty() ? new JSONObject() : new JSONObject(request.getBody());
        } catch (org.json.JSONException e) {
            return HttpControlServer.json(400, HttpControlServer.errorJson("bad body: " + e.getMessage()));
        }
        // Every route is a POST; anything else is an unknown path.
        switch ("POST".equals(request.getMethod()) ? request.getPath() : "") {
            case "/script/start":
                // A missing args key passes null, not an empty string.
                script.start(body.optString("args", null));
                break;
            case "/script/stop":
                script.stop();
                break;
            case "/script/pause":
                script.pause();
                break;
            case "/script/resume":
                script.resume();
                break;
            case "/script/attach": {
                // optString gives "" for a missing pid, so both a missing and a whitespace-only
                // pid get the 400.
                String pid = body.optString("pid").trim();
                if (pid.isEmpty()) {
                    return HttpControlServer.json(400, HttpControlServer.errorJson("pid is required"));
                }
                script.attach(pid);
                break;
            }
            default:
                return HttpControlServer.json(404, HttpControlServer.errorJson("not found: " + request.getPath()));
        }
        // Every route that reaches here answers the same body; nothing from the gateway call is
        // reported.
        return HttpControlServer.json(200, "{\"success\":true}");
    }
}
