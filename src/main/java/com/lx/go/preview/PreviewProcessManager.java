/*
 * Sits between the preview service and the agent process controller, adding config checks and IME
 * handling around the controller's calls. savedImeComponent is the state shared by start, stop and
 * the status callback: it holds the IME to return to and is cleared only after a successful
 * restore, so a repeated restore does nothing. Disconnect, destroy and incoming pid or status
 * payloads go straight to the controller, whose status callback drives the stop notice sent to
 * this class's listener.
 */
package com.lx.go.preview;

import android.content.Context;
import android.util.Log;

import com.lx.go.infra.shell.Shell;

/**
 * Preview manager.
 *
 * Starts and stops the preview agent through the agent controller and switches the
 * input method to the app's IME while a preview is running.
 */
public class PreviewProcessManager {
    private static final String TAG = "PreviewProcess";
    private static final String AUTOGO_IME_COMPONENT = "com.lx.go/.IME";

    public interface Listener {
        void onCaptureStopped(String message);
    }

    private final PreviewAgentProcessController agentController;
    private Listener listener;
    private String savedImeComponent = "";

    /**
     * Takes the controller as a parameter so a different controller can be supplied; the public
     * constructor builds a default one from the context.
     */
    PreviewProcessManager(Context context, PreviewAgentProcessController agentController) {
        this.agentController = agentController;
        this.agentController.setListener(new PreviewAgentProcessController.Listener() {
            @Override
            public void onAgentStatusChanged(PreviewAgentProtocol.AgentStatus status) {
                if (status == null) {
                    return;
                }
                String type = status.getType();
                // Only these terminal types end the capture; running, ready and other types are
                // ignored. The IME is restored before the listener hears of it. The listener is
                // read once into a local, so a concurrent setListener(null) cannot null it between
                // the check and the call.
                if (PreviewAgentProtocol.TYPE_PREVIEW_STOPPED.equals(type)
                        || PreviewAgentProtocol.TYPE_PREVIEW_ERROR.equals(type)
                        || PreviewAgentProtocol.TYPE_AGENT_ERROR.equals(type)) {
                    restoreIme();
                    Listener listener = PreviewProcessManager.this.listener;
                    if (listener != null) {
                        listener.onCaptureStopped(status.getMessage());
                    }
                }
            }
        });
    }

    public PreviewProcessManager(Context context) {
        this(context, new PreviewAgentProcessController(context));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so a config missing both
     * session and server reports only the session id. The IME is switched only after the
     * controller reports success.
     */
    public StartResult start(PreviewProcessConfig config) {
        if (config == null) {
            return StartResult.error("预览配置为空");
        }
        if (config.getSessionId().isEmpty()) {
            return StartResult.error("预览会话缺少 session_id");
        }
        if (config.getServer().isEmpty()) {
            return StartResult.error("预览会话缺少 server");
        }
        if (config.getDeviceId().isEmpty()) {
            return StartResult.error("预览会话缺少 device_id");
        }

        StartResult result = agentController.startPreview(config);
        if (result.isSuccess()) {
            switchToAutoGoIme();
        }
        return result;
    }

    /**
     * The IME is restored whatever the controller returns. If nothing was saved, for example on a
     * stop without a prior successful start, restoreIme returns at once.
     */
    public StopResult stop(String sessionId, String reason) {
        StopResult result = agentController.stopPreview(sessionId, reason);
        restoreIme();
        return result;
    }

    private void switchToAutoGoIme() {
        try {
            // If no default IME is set, the first listed one is saved instead, so a later restore
            // still has a target. An IME still waiting to be restored is kept. Shell failures are
            // only logged, and a successful start is still returned.
            if (savedImeComponent.isEmpty()) {
                String current = Shell.exec("settings get secure default_input_method").trim();
                savedImeComponent = current.isEmpty() || "null".equals(current)
                        ? Shell.exec("ime list -s | head -1").trim() : current;
            }
            Shell.exec("ime enable " + AUTOGO_IME_COMPONENT);
            Shell.exec("ime set " + AUTOGO_IME_COMPONENT);
        } catch (Exception e) {
            Log.w(TAG, "failed to switch IME: " + e.getMessage());
        }
    }

    private void restoreIme() {
        if (savedImeComponent.isEmpty()) return;
        try {
            Shell.exec("ime set " + savedImeComponent);
            // Cleared only after the set command returns, so a failed restore keeps the saved IME
            // for the next stop or status event.
            savedImeComponent = "";
        } catch (Exception e) {
            Log.w(TAG, "failed to restore IME: " + e.getMessage());
        }
    }

    public void onControlDisconnected(String reason) {
        agentController.stopAgentWithGrace(reason);
    }

    public void onServiceDestroy() {
        agentController.forceStopForExit();
    }

    public void handleAgentPid(String payload) {
        agentController.handleAgentPid(payload);
    }

    public void handleAgentStatus(String payload) {
        agentController.handleAgentStatus(payload);
    }

    /**
     * Either a success carrying the transport mode with an empty message, or an error carrying the
     * message with an empty mode; null inputs become empty strings.
     */
    public static final class StartResult {
        private final boolean success;
        private final String message;
        private final String transportMode;

        private StartResult(boolean success, String message, String transportMode) {
            this.success = success;
            this.message = message == null ? "" : message;
            this.transportMode = transportMode == null ? "" : transportMode;
        }

        public static StartResult success(String transportMode) {
            return new StartResult(true, "", transportMode);
        }

        public static StartResult error(String message) {
            return new StartResult(false, message, "");
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public String getTransportMode() {
            return transportMode;
        }
    }

    public static final class StopResult {
        private final boolean success;
        private final String reason;

        private StopResult(boolean success, String reason) {
            this.success = success;
            this.reason = reason == null ? "" : reason;
        }

        public static StopResult success(String reason) {
            return new StopResult(true, reason);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getReason() {
            return reason;
        }
    }
}
