/*
 * Starts, pauses, resumes and stops an external engine binary under APP_DIR_PREFIX plus the
 * package name through a privileged shell, and reports each change to a ScriptCallback on the main
 * thread. A start archives the previous log, launches the binary with pid, port and optional log
 * flags, retries transient failures once the shell and binary are ready, and calls stop when the
 * run ends. The lifecycle flags are changed under this object's monitor. lifecycleGeneration makes
 * start and attach workers quit after a stop, and pauseGeneration does the same for pause signals
 * still pending. Shell work runs on new threads, and signals to the process use the pid given by
 * setPid or attach.
 */
package com.lx.go.script;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lx.go.activation.ActivationManager;
import com.lx.go.common.ThreadUtils;
import com.lx.go.control.AutoGoControlCenter;
import com.lx.go.infra.shell.Shell;
import com.pelvolix.privshell.PrivShellManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class ScriptController implements ScriptControlGateway {

    private static final String TAG = "ScriptController";

    /**
     * Moved aside by archiveLogIfNeeded before each start; its size is read through the shell.
     */
    private static final String CURRENT_LOG_FILE = "/storage/emulated/0/logs/com.lx.go.log";

    private static final String LOG_DIR = "/storage/emulated/0/logs";

    /**
     * Matches names such as <date>-12.log; archiveLogIfNeeded compares the number after the third
     * dash.
     */
    private static final Pattern ARCHIVED_LOG_PATTERN =
            Pattern.compile("^\\d{4}-\\d{2}-\\d{2}-\\d+\\.log$");

    // Appended to the start command so the shell output carries the engine's exit status.
    private static final String EXIT_MARKER = "__AUTOGO_EXIT__";

    /**
     * An exec call shorter than this that printed output is reported as an error, even with exit
     * status 0.
     */
    private static final long QUICK_EXIT_MS = 5000L;

    /**
     * The statuses 127, 126 and 159 mark a start attempt as stale and eligible for a retry; the
     * first two also select the not-ready error message.
     */
    private static final int EXIT_NOT_FOUND = 127;

    private static final int EXIT_NOT_EXECUTABLE = 126;

    private static final int EXIT_SIGSYS = 159;

    /**
     * Upper bounds for the two readiness polls run between retries.
     */
    private static final long BINARY_READY_WAIT_MS = 5000L;

    private static final long SHELL_READY_WAIT_MS = 10_000L;

    /**
     * Counts retries after the first attempt, so the start command runs at most seven times.
     */
    private static final int MAX_START_RETRIES = 6;

    private static final int MAX_ERROR_DETAIL = 2000;

    private final Context context;
    private final String appDir;
    private final ScriptCallback callback;
    private final Handler mainHandler;

    /**
     * Written under the monitor, but volatile so getters and worker threads can read them without
     * locking.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isPaused = false;
    /**
     * Reset to "0" on each start, and hasValidScriptPid rejects that value, so pause, resume and
     * the kill pre-step send no signals until setPid or attach supplies a positive pid.
     */
    private volatile String scriptPid = "0";

    /**
     * Bumped by every pause, resume, stop and forceKill; a pause worker signals only if the value
     * it took is still current.
     */
    private final AtomicInteger pauseGeneration = new AtomicInteger();

    /**
     * Guarded by this object's monitor and read only through isStartCurrent and attach.
     */
    private int lifecycleGeneration;

    /**
     * Single-use: the first forceKill worker counts it down and it is never reset, so later awaits
     * return at once.
     */
    private final CountDownLatch forceKillLatch = new CountDownLatch(1);

    /**
     * Every method is called through mainHandler, on the main thread.
     */
    public interface ScriptCallback {
        void onScriptStarted();
        void onScriptStopped();
        void onScriptError(String error);
        void onScriptPaused();
        void onScriptResumed();
    }

    /**
     * Keeps the application context, and appDir becomes APP_DIR_PREFIX followed by the package
     * name.
     */
    public ScriptController(Context context, String packageName, ScriptCallback callback) {
        this.context = context.getApplicationContext();
        this.appDir = ScriptConstants.APP_DIR_PREFIX + packageName;
        this.callback = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void start() {
        start(null);
    }

    @Override
    public void start(String scriptArgs) {
        // A call while running is ignored. Each accepted start takes a new generation, so its
        // workers drop out once a stop or another start has happened.
        synchronized (this) {
            if (isRunning) return;

            isRunning = true;
            scriptPid = "0";
            int generation = ++lifecycleGeneration;
            startInternal(scriptArgs, generation);
        }
    }

    /**
     * Spawns two threads: one runs the engine and reports how it ended, the other watches for the
     * process to appear.
     */
    private void startInternal(String scriptArgs, int generation) {
        String binary = appDir + "/" + ScriptConstants.SCRIPT_BINARY;

        new Thread(() -> {
            // These checks between long steps let a stop issued meanwhile abandon this start.
            if (!isStartCurrent(generation)) {
                return;
            }

            try {
                // A failure here is only logged, and the start goes on.
                new ActivationManager(context).ensureDeploymentIntact();
            } catch (Exception e) {
                Log.w(TAG, "ensure deployment intact before start failed: " + e.getMessage());
            }

            if (!isStartCurrent(generation)) {
                return;
            }

            // Makes the binary executable and kills any leftover instance before launching.
            Shell.exec("chmod 755 " + binary + ";" + "pkill -f " + appDir + "/[a]pp");
            ThreadUtils.sleep(ScriptConstants.SCRIPT_START_DELAY_MS);

            archiveLogIfNeeded();

            // The marker echo makes the status readable: output ending in the marker followed by
            // =127 gives parseExitCode 127.
            String runCmd = buildStartCommand(binary, scriptArgs)
                    + "; echo \"" + EXIT_MARKER + "=$?\"";

            String shellOutput = "";
            long elapsedMs = 0;
            int attempt = 0;
            // A run is stale when its output is empty or its status is 127, 126 or 159. It is
            // retried only after both readiness polls succeed, up to MAX_START_RETRIES, and a
            // failed poll ends the loop with the last output kept.
            while (isStartCurrent(generation)) {
                long t0 = System.currentTimeMillis();
                shellOutput = Shell.exec(runCmd);
                elapsedMs = System.currentTimeMillis() - t0;
                int ec = parseExitCode(shellOutput);
                boolean shellStale = shellOutput == null || shellOutput.trim().isEmpty()
                        || ec == EXIT_NOT_FOUND || ec == EXIT_NOT_EXECUTABLE
                        || ec == EXIT_SIGSYS;
                if (!shellStale || attempt >= MAX_START_RETRIES) {
                    break;
                }
                if (!waitForShellReady(SHELL_READY_WAIT_MS)
                        || !waitForBinaryReady(BINARY_READY_WAIT_MS)) {
                    break;
                }
                attempt++;
                Log.w(TAG, "start: 引擎启动瞬时失败(空输出或退出码 " + ec
                        + "),就绪后重试(" + attempt + "/" + MAX_START_RETRIES + ")");
                // Kills any partial instance before the next attempt.
                Shell.exec("pkill -f " + appDir + "/[a]pp");
                ThreadUtils.sleep(ScriptConstants.SCRIPT_START_DELAY_MS);
            }

            // If a stop happened during the run, that stop already killed the engine and posted
            // onScriptStopped, so nothing is reported here.
            if (!isStartCurrent(generation)) {
                return;
            }

            final int exitCode = parseExitCode(shellOutput);
            final String output = stripExitMarker(shellOutput).trim();

            // A status of -1 with nothing else printed means the marker never came back.
            boolean privShellUnavailable = shellOutput == null || shellOutput.trim().isEmpty()
                    || (exitCode == -1 && output.isEmpty());
            boolean engineNotReady = exitCode == EXIT_NOT_FOUND
                    || exitCode == EXIT_NOT_EXECUTABLE;

            // Example: status 0 after 1200 ms with output "err" is reported, status 0 after 6000
            // ms is not, and any nonzero status is always reported.
            if (exitCode != 0 || (elapsedMs < QUICK_EXIT_MS && !output.isEmpty())) {
                String reason;
                if (privShellUnavailable) {
                    reason = "脚本启动失败:未获取到引擎输出,root shell 通道不可用"
                            + "(开机自启时常见,已自动等待重试)";
                } else if (engineNotReady) {
                    reason = "脚本启动失败:引擎二进制尚未就绪(部署中),已自动等待重试";
                } else {
                    reason = "脚本进程异常退出(退出码=" + exitCode + ", 运行 "
                            + elapsedMs + "ms)";
                }
                // The engine output is appended to the reason, cut at MAX_ERROR_DETAIL characters.
                final String error = output.isEmpty() ? reason
                        : reason + "\n" + truncate(output, MAX_ERROR_DETAIL);
                mainHandler.post(() -> callback.onScriptError(error));
            }

            // Whatever the outcome the run is over, so stop clears the state, kills leftovers and
            // posts onScriptStopped.
            stop();
        }).start();

        new Thread(() -> {
            // The "[a]pp" pattern keeps pgrep/pkill from matching their own command line.
            String cmd = "pgrep -f " + appDir + "/[a]pp";
            // Polls pgrep 30 times at 100 ms, about 3 s. onScriptStarted is posted on the first
            // non-empty result, and never if the process does not show up in time.
            for (int i = 0; i < 30; i++) {
                ThreadUtils.sleep(100);
                if (!isStartCurrent(generation)) return;
                String pid = Shell.exec(cmd);
                if (pid != null && !pid.trim().isEmpty()) {
                    mainHandler.post(() -> callback.onScriptStarted());
                    return;
                }
            }
        }, "EngineStartWatcher").start();
    }

    /**
     * Synchronized so the pair is read consistently with the changes made in start, stop,
     * forceKill and attach.
     */
    private synchronized boolean isStartCurrent(int generation) {
        return isRunning && lifecycleGeneration == generation;
    }

    /**
     * Ready means the permission status is not PERMISSION_DENIED and "id -u" reports a uid other
     * than this app's. Polls every 500 ms and asks for permission again at most every 3000 ms.
     */
    public boolean waitForShellReady(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        long lastTriggerAt = 0;
        while (System.currentTimeMillis() < deadline) {
            try {
                // Any exception from the status check or the exec is swallowed, and polling
                // continues until the deadline.
                if (PrivShellManager.getPermissionStatus() != PackageManager.PERMISSION_DENIED) {
                    String out = Shell.exec("id -u");
                    if (out != null && isPrivShellUidOutput(out)) return true;
                }
            } catch (Exception ignored) {
            }
            long now = System.currentTimeMillis();
            // lastTriggerAt starts at 0, so the first pass may request permission at once.
            if (now - lastTriggerAt >= 3000) {
                try {
                    if (PrivShellManager.getPermissionStatus() == PackageManager.PERMISSION_DENIED) {
                        PrivShellManager.requestPermissionByRoot(context);
                    }
                } catch (Exception ignored) {
                }
                lastTriggerAt = now;
            }
            ThreadUtils.sleep(500);
        }
        return false;
    }

    // The privileged shell is ready when the last reported uid differs from this app's uid.
    private boolean isPrivShellUidOutput(String out) {
        if (out == null) return false;
        int myUid = android.os.Process.myUid();
        String[] lines = out.split("\n");
        // Only the last non-empty line counts. Example: with myUid 10123 and output "0\n" it
        // returns true; a non-numeric last line returns false.
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            try {
                return Integer.parseInt(line) != myUid;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Ready means the shell test finds the binary non-empty and executable; it polls every 200 ms
     * until the timeout.
     */
    private boolean waitForBinaryReady(long timeoutMs) {
        String binary = appDir + "/" + ScriptConstants.SCRIPT_BINARY;
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            String r = Shell.exec("[ -s " + quote(binary) + " ] && [ -x " + quote(binary)
                    + " ] && echo BIN_READY || echo BIN_NOT_READY");
            if (r != null && r.contains("BIN_READY")) return true;
            ThreadUtils.sleep(200);
        }
        return false;
    }

    /**
     * Example: args " a b " give "<appDir>/app -pid=1234 -port=<port> -log=1 'a' 'b'", with -log=1
     * only when logging is enabled.
     */
    private String buildStartCommand(String binary, String scriptArgs) {
        String args = scriptArgs == null ? "" : scriptArgs.trim();
        StringBuilder cmd = new StringBuilder(binary);
        cmd.append(" -pid=").append(android.os.Process.myPid());
        cmd.append(" -port=").append(AutoGoControlCenter.getPort());
        if (isRecordLogEnabled()) {
            cmd.append(" -log=1");
        }
        if (!args.isEmpty()) {
            // Splits on whitespace and quotes each token separately, so quotes inside scriptArgs
            // do not group words.
            for (String token : args.split("\\s+")) {
                cmd.append(' ').append(quote(token));
            }
        }
        return cmd.toString();
    }

    /**
     * Logging stays on unless a _log_off file exists in the external files dir; with no such dir
     * it is on.
     */
    private boolean isRecordLogEnabled() {
        File dir = context.getExternalFilesDir(null);
        return dir == null || !new File(dir, "_log_off").exists();
    }

    /**
     * Reads the number after the last marker up to the end of its line; null output, a missing
     * marker or non-numeric text give -1.
     */
    private int parseExitCode(String output) {
        if (output == null) return -1;
        int idx = output.lastIndexOf(EXIT_MARKER + "=");
        if (idx < 0) return -1;
        String tail = output.substring(idx + (EXIT_MARKER + "=").length()).trim();
        int end = tail.indexOf('\n');
        if (end >= 0) tail = tail.substring(0, end);
        try {
            return Integer.parseInt(tail.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Drops the last marker and everything after it; without a marker the output is returned
     * unchanged.
     */
    private String stripExitMarker(String output) {
        if (output == null) return "";
        int idx = output.lastIndexOf(EXIT_MARKER + "=");
        return idx < 0 ? output : output.substring(0, idx);
    }

    /**
     * Example: 2500 characters with max 2000 give the first 2000 plus a note that 500 characters
     * were cut.
     */
    private String truncate(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, max) + "\n...[truncated " + (s.length() - max) + " chars]";
    }

    // Moves a non-empty current log to <date>-<n>.log, n being one above the highest archived number.
    private void archiveLogIfNeeded() {
        try {
            if (!isRecordLogEnabled()) {
                return;
            }

            // Null or non-numeric output leaves size at -1 or throws into the outer catch; either
            // way nothing is archived.
            String sizeStr = Shell.exec("stat -c %s " + quote(CURRENT_LOG_FILE)
                    + " 2>/dev/null");
            long size = -1;
            try {
                size = Long.parseLong(sizeStr.trim());
            } catch (NumberFormatException ignored) {
            }
            if (size <= 0) {
                return;
            }

            Shell.exec("mkdir -p " + quote(LOG_DIR));

            String datePrefix = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date());

            String listing = Shell.exec("ls " + quote(LOG_DIR) + " 2>/dev/null");
            // The highest number is taken over all archived names, whatever their date: files
            // <date>-3.log and <date>-7.log give 8.
            int maxNum = 0;
            if (listing != null && !listing.trim().isEmpty()) {
                for (String name : listing.split("\n")) {
                    name = name.trim();
                    if (name.isEmpty() || !ARCHIVED_LOG_PATTERN.matcher(name).matches()) {
                        continue;
                    }
                    // Removing ".log" and splitting on dashes yields year, month, day and number.
                    String[] parts = name.replace(".log", "").split("-");
                    if (parts.length == 4) {
                        try {
                            int n = Integer.parseInt(parts[3]);
                            if (n > maxNum) {
                                maxNum = n;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            int nextNum = maxNum + 1;

            String archivePath = LOG_DIR + "/" + datePrefix + "-" + nextNum + ".log";
            // With 2>&1 any mv error appears in the output, and it is only logged.
            String mvOut = Shell.exec("mv " + quote(CURRENT_LOG_FILE) + " "
                    + quote(archivePath) + " 2>&1");
            if (mvOut != null && !mvOut.trim().isEmpty()) {
                Log.w(TAG, "archiveLogIfNeeded: 日志归档失败 -> " + archivePath
                        + " (" + mvOut.trim() + ")");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps the value in single quotes for the shell: it's becomes 'it'\''s', and null becomes ''.
     */
    private static String quote(String s) {
        if (s == null) return "''";
        return "'" + s.replace("'", "'\\''") + "'";
    }

    @Override
    public void stop() {
        stopAfter(null, null);
    }

    /**
     * Returns false if not running. State is cleared and the generations bumped under the lock, so
     * start workers, attach watchers and pending pauses quit; the process work runs on a new
     * thread.
     */
    public boolean stopAfter(Runnable beforeStop, Runnable afterStop) {
        boolean wasPaused;

        synchronized (this) {
            if (!isRunning) return false;

            isRunning = false;
            lifecycleGeneration++;
            wasPaused = isPaused;
            isPaused = false;
            pauseGeneration.incrementAndGet();
        }

        new Thread(() -> {
            // A paused process is continued here before the kill, which is why killScriptProcess
            // is passed false.
            if (wasPaused) {
                resumeScriptProcess();
                ThreadUtils.sleep(50);
            }

            runHook(beforeStop);
            killScriptProcess(false);

            // afterStop runs on the main thread after onScriptStopped, even if the callback
            // throws.
            mainHandler.post(() -> {
                try {
                    callback.onScriptStopped();
                } finally {
                    runHook(afterStop);
                }
            });
        }).start();
        return true;
    }

    @Override
    public void pause() {
        pauseAfter(null, null);
    }

    /**
     * Returns false unless running and not paused. The flag and onScriptPaused change at once; the
     * signal is skipped if a resume or stop bumped pauseGeneration while beforePause ran.
     */
    public boolean pauseAfter(Runnable beforePause, Runnable afterPause) {
        int generation;
        synchronized (this) {
            if (!isRunning || isPaused) return false;

            generation = pauseGeneration.incrementAndGet();
            isPaused = true;
        }

        new Thread(() -> {
            runHook(beforePause);
            if (isRunning && isPaused && pauseGeneration.get() == generation) {
                pauseScriptProcess();
            }
            runHook(afterPause);
        }).start();

        mainHandler.post(() -> callback.onScriptPaused());
        return true;
    }

    @Override
    public void resume() {
        resumeThen(null);
    }

    /**
     * Returns false unless running and paused. Bumping pauseGeneration cancels a pause worker that
     * has not signalled yet; the flag and callback change right away while the signals run on a
     * new thread.
     */
    public boolean resumeThen(Runnable afterResume) {
        if (!isRunning || !isPaused) return false;

        pauseGeneration.incrementAndGet();

        new Thread(() -> {
            resumeScriptProcess();
            runHook(afterResume);
        }).start();

        isPaused = false;
        mainHandler.post(() -> callback.onScriptResumed());
        return true;
    }

    /**
     * Unlike stopAfter it runs even when not running and posts no callback. The latch is counted
     * down in finally, so a failed kill still releases awaitForceKill.
     */
    public void forceKill() {
        boolean wasPaused;
        synchronized (this) {
            isRunning = false;
            lifecycleGeneration++;
            wasPaused = isPaused;
            isPaused = false;
            pauseGeneration.incrementAndGet();
        }
        new Thread(() -> {
            try {
                killScriptProcess(wasPaused);
            } finally {
                forceKillLatch.countDown();
            }
        }).start();
    }

    /**
     * Returns true once a forceKill worker has finished. It returns false on timeout or interrupt,
     * and restores the interrupt flag.
     */
    public boolean awaitForceKill(long timeoutMs) {
        try {
            return forceKillLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Sends SIGHUP twice 100 ms apart, waits 300 ms, then STOP; it does nothing without a positive
     * pid.
     */
    private void pauseScriptProcess() {
        if (!hasValidScriptPid()) return;
        Shell.exec("kill -SIGHUP " + scriptPid);
        ThreadUtils.sleep(100);
        Shell.exec("kill -SIGHUP " + scriptPid);
        ThreadUtils.sleep(300);
        Shell.exec("kill -STOP " + scriptPid);
    }

    /**
     * Sends the continue signal twice, 150 ms apart.
     */
    private void resumeScriptProcess() {
        if (!hasValidScriptPid()) return;
        Shell.exec("kill -CONT " + scriptPid);
        ThreadUtils.sleep(150);
        Shell.exec("kill -SIGCONT " + scriptPid);
    }

    /**
     * pkill matches by binary path, so the kill itself does not depend on scriptPid.
     */
    private void killScriptProcess(boolean wasPaused) {
        if (wasPaused && hasValidScriptPid()) {
            Shell.exec("kill -CONT " + scriptPid);
            ThreadUtils.sleep(50);
        }
        Shell.exec("pkill -f " + appDir + "/[a]pp");
    }

    /**
     * A pid is valid only if it parses as a long greater than zero; "0", null and text are
     * rejected.
     */
    private boolean hasValidScriptPid() {
        String pid = scriptPid;
        if (pid == null) return false;
        try {
            return Long.parseLong(pid.trim()) > 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * RuntimeExceptions from a hook are swallowed so the stop or pause sequence continues; Errors
     * still propagate.
     */
    private void runHook(Runnable hook) {
        if (hook == null) return;
        try {
            hook.run();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Ignored while running. It adopts an existing process: it stores the pid, marks the engine
     * running and posts onScriptStarted.
     */
    @Override
    public synchronized void attach(String pid) {
        if (isRunning) return;
        scriptPid = pid;
        isRunning = true;
        isPaused = false;
        // The next stop bumps the generation, so this watcher never acts on a later run.
        final int generation = lifecycleGeneration;

        mainHandler.post(() -> callback.onScriptStarted());

        // Polls the attached process and stops once it no longer exists.
        new Thread(() -> {
            while (isStartCurrent(generation)) {
                // The watcher probes once a second and stops when the shell reports "No such
                // process".
                String result = Shell.exec("kill -0 " + quote(pid));
                if (result != null && result.contains("No such process")) {
                    // Checked again because a stop may have happened during the exec.
                    if (isStartCurrent(generation)) {
                        stop();
                    }
                    break;
                }
                ThreadUtils.sleep(1000);
            }
        }).start();
    }

    /**
     * Same as attach.
     */
    public void attachToRunningProcess(String pid) {
        attach(pid);
    }

    @Override
    public void setPid(String pid) {
        scriptPid = pid;
    }

    /**
     * Same as setPid; it sets only the pid and leaves the running flags unchanged.
     */
    public void setScriptPid(String pid) {
        setPid(pid);
    }

    public String getScriptPid() {
        return scriptPid;
    }

    /**
     * Read without locking, so the value may change right after it is returned.
     */
    public boolean isRunning() {
        return isRunning;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public String getAppDir() {
        return appDir;
    }
}
