/*
 * Starts a preview agent process through the shell, waits for it to report its pid, then sends it
 * a start command and waits for a status that answers that session. The agent pid, the device id
 * and the latest status are shared under lock. handleAgentPid and handleAgentStatus publish new
 * values and call notifyAll, which wakes the await loop used by startPreview. killAgent can only
 * find an agent after startPreview has stored a device id.
 */
package com.lx.go.preview;

import android.content.Context;

import com.lx.go.common.ThreadUtils;
import com.lx.go.control.AutoGoControlCenter;
import com.lx.go.infra.shell.Shell;

import java.util.function.BooleanSupplier;

/**
 * Launches the preview agent through the privileged shell and talks to it over the control
 * server, where the agent owns the preview-agent context once it has sent its pid.
 */
public class PreviewAgentProcessController {
    /**
     * How long startPreview waits after launching for handleAgentPid to supply a non-empty pid.
     */
    private static final long BIND_TIMEOUT_MS = 5000L;
    /**
     * How long startPreview waits, after sending the start payload, for a status that
     * isStartAnswer accepts.
     */
    private static final long STATUS_TIMEOUT_MS = 10_000L;
    /**
     * Pause before the forced kill, taken only when the shutdown message was delivered.
     */
    private static final long SHUTDOWN_GRACE_MS = 1000L;
    /**
     * Number of agent log lines added to the error when the agent never binds.
     */
    private static final int LOG_TAIL_LINES = 20;

    public interface Listener {
        void onAgentStatusChanged(PreviewAgentProtocol.AgentStatus status);
    }

    private final Object lock = new Object();
    /**
     * Volatile so handleAgentStatus can read the listener without the lock; it is called after the
     * lock is released.
     */
    private volatile Listener listener;
    /**
     * Guarded by lock. The pid is empty until the agent binds; the status is the agent's latest.
     */
    private String agentPid = "";
    /**
     * The last id given to startPreview; killAgent builds its pkill pattern from it, so while it
     * is empty no process is killed.
     */
    private String deviceId = "";
    /**
     * Null until the agent reports. startPreview resets it so that a stale agent error from an
     * earlier run cannot answer the new start at once.
     */
    private PreviewAgentProtocol.AgentStatus lastStatus;

    /**
     * The context is not used.
     */
    public PreviewAgentProcessController(Context context) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Launches the agent unless a live one is bound, then asks it to start the session and waits
     * for its answer.
     */
    public PreviewProcessManager.StartResult startPreview(PreviewProcessConfig config) {
        String id = config.getDeviceId();
        synchronized (lock) {
            deviceId = id;
            lastStatus = null;
        }
        // A live bound agent is reused; otherwise the old pid is cleared so the wait below needs a
        // fresh bind.
        if (!isAgentAlive()) {
            synchronized (lock) {
                agentPid = "";
            }
            String logPath = quote(PreviewAgentRuntimePaths.logPath(id));
            // Runs the binary in the background with the control port, sends stdout and stderr to
            // the log and reads stdin from /dev/null. $! writes the background pid to the pid
            // file.
            Shell.exec(quote(PreviewAgentRuntimePaths.binaryPath(id)) + " -port=" + AutoGoControlCenter.getPort()
                    + " > " + logPath + " 2>&1 < /dev/null & echo $! > "
                    + quote(PreviewAgentRuntimePaths.pidPath(id)));
            // The lambda reads agentPid without taking the lock itself, which is correct because
            // await evaluates conditions while holding lock.
            if (!await(() -> !agentPid.isEmpty(), BIND_TIMEOUT_MS)) {
                // The log tail is appended after a colon; a null or blank tail leaves just the
                // message.
                String tail = Shell.exec("tail -n " + LOG_TAIL_LINES + " " + logPath);
                return PreviewProcessManager.StartResult.error("预览代理未连接"
                        + (tail == null || tail.trim().isEmpty() ? "" : ": " + tail.trim()));
            }
        }
        String sessionId = config.getSessionId();
        // A false return means the message could not be sent to the agent's context, and it is
        // reported as not connected.
        if (!AutoGoControlCenter.emitMessageToContext(AutoGoControlCenter.PREVIEW_AGENT_CONTEXT,
                PreviewAgentProtocol.buildPreviewStartPayload(config))) {
            return PreviewProcessManager.StartResult.error("预览代理未连接");
        }
        if (!await(() -> isStartAnswer(lastStatus, sessionId), STATUS_TIMEOUT_MS)) {
            return PreviewProcessManager.StartResult.error("预览代理无应答");
        }
        PreviewAgentProtocol.AgentStatus status;
        synchronized (lock) {
            status = lastStatus;
        }
        // Only a running status is a success. An agent or preview error is reported by its
        // message, or by its type name when the message is empty.
        if (PreviewAgentProtocol.TYPE_PREVIEW_RUNNING.equals(status.getType())) {
            return PreviewProcessManager.StartResult.success(status.getMessage());
        }
        return PreviewProcessManager.StartResult.error(
                status.getMessage().isEmpty() ? status.getType() : status.getMessage());
    }

    /**
     * Does not check whether the stop message was delivered; it always reports success with the
     * given reason.
     */
    public PreviewProcessManager.StopResult stopPreview(String sessionId, String reason) {
        AutoGoControlCenter.emitMessageToContext(AutoGoControlCenter.PREVIEW_AGENT_CONTEXT,
                PreviewAgentProtocol.buildPreviewStopPayload(sessionId, reason));
        return PreviewProcessManager.StopResult.success(reason);
    }

    /**
     * Asks the agent to shut down, gives it a moment, then kills whatever is left.
     */
    public void stopAgentWithGrace(String reason) {
        // If the shutdown message is delivered the agent gets a second to exit; either way
        // killAgent runs next.
        if (AutoGoControlCenter.emitMessageToContext(AutoGoControlCenter.PREVIEW_AGENT_CONTEXT,
                PreviewAgentProtocol.buildSimpleCommandPayload(PreviewAgentProtocol.TYPE_AGENT_SHUTDOWN, reason))) {
            ThreadUtils.sleep(SHUTDOWN_GRACE_MS);
        }
        killAgent();
    }

    /**
     * Skips the shutdown request and kills at once.
     */
    public void forceStopForExit() {
        killAgent();
    }

    /**
     * Trims the pid, so " 123\n" becomes "123"; a null or blank payload leaves the bind wait
     * unsatisfied.
     */
    public void handleAgentPid(String payload) {
        synchronized (lock) {
            agentPid = payload == null ? "" : payload.trim();
            lock.notifyAll();
        }
    }

    /**
     * Parsing happens outside the lock. The listener is called after the lock is released, so a
     * listener that calls back into this class cannot block on lock.
     */
    public void handleAgentStatus(String payload) {
        PreviewAgentProtocol.AgentStatus status = PreviewAgentProtocol.parseAgentStatusPayload(payload);
        synchronized (lock) {
            lastStatus = status;
            lock.notifyAll();
        }
        Listener current = listener;
        if (current != null) {
            current.onAgentStatusChanged(status);
        }
    }

    /**
     * An agent error counts for any session. A running or preview error counts only for the
     * awaited session id, so a running status for "s1" while waiting for "s2" keeps the wait
     * going. sessionId must be non-null.
     */
    private static boolean isStartAnswer(PreviewAgentProtocol.AgentStatus status, String sessionId) {
        if (status == null) {
            return false;
        }
        String type = status.getType();
        return PreviewAgentProtocol.TYPE_AGENT_ERROR.equals(type)
                || (sessionId.equals(status.getSessionId())
                && (PreviewAgentProtocol.TYPE_PREVIEW_RUNNING.equals(type)
                || PreviewAgentProtocol.TYPE_PREVIEW_ERROR.equals(type)));
    }

    private boolean isAgentAlive() {
        String pid;
        synchronized (lock) {
            pid = agentPid;
        }
        if (pid.isEmpty()) {
            return false;
        }
        // kill -0 checks that the process exists without signalling it; "alive" is printed only
        // when that check succeeds. An empty pid returns false without running a shell.
        String out = Shell.exec("kill -0 " + quote(pid) + " 2>/dev/null && echo alive");
        return out != null && out.contains("alive");
    }

    private void killAgent() {
        String id;
        synchronized (lock) {
            id = deviceId;
            // Clearing the pid makes the next startPreview launch a fresh agent.
            agentPid = "";
        }
        if (!id.isEmpty()) {
            Shell.exec("pkill -f " + quote(PreviewAgentRuntimePaths.processPattern(id)));
        }
    }

    /**
     * The deadline is fixed once, so early or spurious wakeups shorten the next wait instead of
     * restarting it. For a timeout of 5000, waking at 1200 ms with the condition still false waits
     * about 3800 more. wait releases lock, which lets the handlers update the fields. An interrupt
     * restores the flag and returns false.
     */
    private boolean await(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (!condition.getAsBoolean()) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return false;
                }
                try {
                    lock.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    private static String quote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen), so a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
