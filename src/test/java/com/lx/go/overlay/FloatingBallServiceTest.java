/*
 * Drives FloatingBallService and MainActivity under Robolectric, alongside real processes. A stub
 * engine is copied to the device path and run through the privileged shell. It writes a log file
 * that log() reads back. The service's HTTP control port is reached at
 * AutoGoControlCenter.getPort() through post(). Overlay windows are found among the views added to
 * the shadow WindowManager by the id of a child view. Work finishes on background threads while
 * the main looper is paused, so idleUntil alternates running due looper tasks with real sleeps
 * until its condition holds or 20 seconds pass. Each test's service is destroyed afterwards.
 */
package com.lx.go.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lx.go.MainActivity;
import com.lx.go.R;
import com.lx.go.control.AutoGoControlCenter;
import com.lx.go.infra.TestShell;
import com.lx.go.infra.shell.Shell;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FloatingBallServiceTest {
    /**
     * Where deployEngine copies the stub engine.
     */
    private static final String ENGINE = "/data/local/tmp/com.lx.go/app";
    /**
     * The log the stub engine writes; log() reads it and deployEngine deletes it.
     */
    private static final File ENGINE_LOG = new File("/storage/emulated/0/logs/com.lx.go.log");

    private ServiceController<FloatingBallService> controller;

    @After
    public void destroyService() {
        // Null when a test never built the service, as in the MainActivity test.
        if (controller != null) {
            controller.destroy();
        }
    }

    private FloatingBallService startService() {
        // Only onCreate is run; the tests show that this alone brings up the control port and the
        // ball window.
        controller = Robolectric.buildService(FloatingBallService.class).create();
        return controller.get();
    }

    @Test
    public void mainActivityStartsTheBallServiceAndRootButtonGrantsTheShell() throws Exception {
        TestShell.setGranted(false);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records started services instead of running them; this checks that setup
        // asked to start FloatingBallService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingBallService.class.getName(), started.getComponent().getClassName());
        TextView status = main.get().findViewById(R.id.tv_status);
        assertEquals("特权 shell:未授权", status.getText().toString());
        main.get().findViewById(R.id.btn_root).performClick();
        // The status text changes asynchronously after the click, so the looper is driven until it
        // reads granted; the progress view must then be hidden.
        idleUntil(() -> status.getText().toString().equals("特权 shell:已授权"));
        assertEquals(View.GONE, main.get().findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void theStartedServiceServesTheControlPortAndMoveBallClampsAndRestores() throws Exception {
        FloatingBallService service = startService();
        // A 404 for an unknown path shows the control port is already listening.
        assertEquals(404, post("/unknown", "").getResponseCode());
        // moveBall mutates this params object in place, so its x and y are read after idling the
        // looper.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) findWindow(R.id.float_img).getLayoutParams();
        int top = params.y;
        int height = service.getResources().getDisplayMetrics().heightPixels;
        // A y above the top is clamped to the starting y, so the ball starts at the top bound; x
        // passes through unchanged.
        service.moveBall(30, -500);
        idle();
        assertEquals(30, params.x);
        assertEquals(top, params.y);
        // A huge y is clamped to a bottom bound that lies strictly inside the screen height.
        service.moveBall(0, 1_000_000);
        idle();
        int bottom = params.y;
        assertTrue(bottom > top && bottom < height);
        // Places the ball a quarter of the way from top to bottom so the rotation below can check
        // the proportion is kept.
        service.moveBall(0, top + (bottom - top) / 4);
        idle();
        RuntimeEnvironment.setQualifiers("+land");
        int newHeight = service.getResources().getDisplayMetrics().heightPixels;
        // The expected bottom bound keeps the same distance from the screen's lower edge in
        // landscape.
        int newBottom = newHeight - (height - bottom);
        service.onConfigurationChanged(new Configuration(service.getResources().getConfiguration()));
        // With top 0 and a new bottom of 800, y becomes round(800 / 4) = 200; the delta of 1
        // allows for rounding.
        assertEquals(top + Math.round((newBottom - top) / 4f), params.y, 1);
    }

    @Test
    public void pauseAndStopTellTheEngineAndWaitForItsOk() throws Exception {
        deployEngine();
        FloatingBallService service = startService();
        click(R.id.float_img);
        click(R.id.btn_open);
        // "reply 1 OK" in the log means the engine answered its first command after the open
        // button started it.
        idleUntil(() -> log().contains("reply 1 OK"));
        // The bracketed [a] keeps pgrep from matching the shell that runs this very command.
        String pid = Shell.exec("pgrep -f \"python3 /data/local/tmp/com.lx.go/[a]pp\"").trim();
        click(R.id.btn_pause);
        // A process state starting with T means stopped, so pause halts the engine process.
        idleUntil(() -> "T".equals(Shell.exec("ps -o stat= -p " + pid).trim().substring(0, 1)));
        // The engine logged the pause event before the SIGHUP line, so it heard of the pause
        // before the signal.
        assertTrue(log().indexOf("event __autogo_lifecycle__: pause") < log().indexOf("SIGHUP ignored"));
        click(R.id.btn_pause);
        idleUntil(() -> log().contains("event __autogo_lifecycle__: resume"));
        click(R.id.btn_close);
        // Empty ps output means the process is gone, and the stop event was logged before it
        // ended.
        idleUntil(() -> Shell.exec("ps -o stat= -p " + pid).trim().isEmpty());
        assertTrue(log().contains("event __autogo_lifecycle__: stop"));
    }

    @Test
    public void anEngineThatExitsFastGivesASavedCrashReportAndItsAlert() throws Exception {
        deployEngine();
        startService();
        // The args exit=3 make the stub engine exit at once with status 3.
        assertEquals(200, post("/script/start", "{\"args\":\"exit=3\"}").getResponseCode());
        idleUntil(() -> findWindow(R.id.floating_alert_message) != null);
        String message = ((TextView) findWindow(R.id.floating_alert_message).findViewById(R.id.floating_alert_message))
                .getText().toString();
        assertTrue(message, message.contains("退出码=3") && message.contains("exiting with status 3"));
        // The saved report path is the text after the five-character marker "已保存: ".
        String saved = message.substring(message.indexOf("已保存: ") + 5).trim();
        assertTrue(new String(Files.readAllBytes(new File(saved).toPath()), StandardCharsets.UTF_8)
                .contains("exiting with status 3"));
    }

    @Test
    public void anAttachedProcessIsWatchedThroughAnUngrantedShellAndNeverStopsALaterRun() throws Exception {
        startService();
        TestShell.setGranted(false);
        Process sleeper = new ProcessBuilder("sleep", "60").start();
        // A local sleep process is attached while the shell is ungranted, and the ball turning to
        // running shows it is watched without the privileged shell.
        assertEquals(200, post("/script/attach", "{\"pid\":\"" + sleeper.pid() + "\"}").getResponseCode());
        idleUntil(() -> ballIcon() == R.drawable.ball_running);
        Thread.sleep(1500);
        deployEngine();
        sleeper.destroy();
        sleeper.waitFor();
        // Once the attached process exits, the ball goes back to idle.
        idleUntil(() -> ballIcon() == R.drawable.ball_idle);

        // The engine is started by the shell outside the service; echo $! prints its pid, which is
        // then attached.
        String attached = Shell.exec(ENGINE + " -port=" + AutoGoControlCenter.getPort() + " >/dev/null 2>&1 & echo $!").trim();
        assertEquals(200, post("/script/attach", "{\"pid\":\"" + attached + "\"}").getResponseCode());
        assertEquals(200, post("/script/stop", "").getResponseCode());
        assertEquals(200, post("/script/start", "{\"args\":\"show=again\"}").getResponseCode());
        idleUntil(() -> log().contains("reply 1 OK"));
        Thread.sleep(2000);
        // Two seconds after the new run answered, an engine process is still alive, so stopping
        // the earlier attached run did not end the later one.
        assertTrue(!Shell.exec("pgrep -f /data/local/tmp/com.lx.go/[a]pp").trim().isEmpty());
        assertEquals(200, post("/script/stop", "").getResponseCode());
    }

    @Test
    @Config(qualifiers = "fa")
    public void eachStartArchivesTheLastLogUnderItsOwnNameUnderALocaleWithOtherDigits() throws Exception {
        deployEngine();
        startService();
        Files.write(ENGINE_LOG.toPath(), "earlier run\n".getBytes(StandardCharsets.UTF_8));
        // Counts archives whose names end in a dash, digits and .log. Java's \d matches only ASCII
        // digits, so Persian-digit names would not be counted.
        int archived = ENGINE_LOG.getParentFile().list((dir, name) -> name.matches(".*-\\d+\\.log")).length;
        for (int run = 1; run <= 2; run++) {
            // The args ask the stub to answer with "OK run" plus the run number.
            assertEquals(200, post("/script/start", "{\"args\":\"js=c|'run'+" + run + "\"}").getResponseCode());
            String reply = "OK run" + run;
            idleUntil(() -> log().contains(reply));
            assertEquals(200, post("/script/stop", "").getResponseCode());
            // Waits until no engine runs so the next start finds the previous log finished and
            // ready to archive.
            idleUntil(() -> Shell.exec("pgrep -f /data/local/tmp/com.lx.go/[a]pp").trim().isEmpty());
        }
        // Each of the two starts archived the previous log under a new name.
        assertEquals(archived + 2, ENGINE_LOG.getParentFile().list((dir, name) -> name.matches(".*-\\d+\\.log")).length);
    }

    @Test
    public void theInputAlertsButtonsGiveConfirmedTextOrCancel() throws Exception {
        FloatingBallService service = startService();
        // inputAlert blocks until a button is pressed, so it runs on another thread while the test
        // drives the main looper.
        CompletableFuture<InputAlertResult> confirmed = CompletableFuture.supplyAsync(() -> service.inputAlert("T", "M", "def"));
        idleUntil(() -> findWindow(R.id.floating_input_btn1) != null);
        View input = findWindow(R.id.floating_input_btn1);
        assertEquals("def", ((TextView) input.findViewById(R.id.floating_input_edit_text)).getText().toString());
        ((TextView) input.findViewById(R.id.floating_input_edit_text)).setText("typed");
        input.findViewById(R.id.floating_input_btn1).performClick();
        assertEquals("typed", confirmed.get().getText());
        assertTrue(confirmed.get().isConfirmed());
        // The dialog window is removed once confirmed.
        assertEquals(null, findWindow(R.id.floating_input_btn1));

        CompletableFuture<InputAlertResult> cancelled = CompletableFuture.supplyAsync(() -> service.inputAlert("T", "M", "def"));
        idleUntil(() -> findWindow(R.id.floating_input_btn2) != null);
        click(R.id.floating_input_btn2);
        assertFalse(cancelled.get().isConfirmed());
        // Cancel gives empty text even though a default was shown.
        assertEquals("", cancelled.get().getText());
    }

    private static void deployEngine() throws Exception {
        TestShell.setGranted(true);
        // Grants the shell, installs the stub engine and deletes the old log so log() sees only
        // this run.
        Shell.exec("mkdir -p /data/local/tmp/com.lx.go && cp " + new File("stubs/engine/app").getAbsolutePath()
                + " " + ENGINE + " && rm -f " + ENGINE_LOG);
    }

    private static int ballIcon() {
        // float_img_ is a different id from float_img; this reads the drawable resource the ball
        // icon was created from.
        ImageView ball = findWindow(R.id.float_img_).findViewById(R.id.float_img_);
        return shadowOf(ball.getDrawable()).getCreatedFromResId();
    }

    private static String log() {
        try {
            return ENGINE_LOG.exists() ? new String(Files.readAllBytes(ENGINE_LOG.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static HttpURLConnection post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + AutoGoControlCenter.getPort() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /**
     * Returns the root of the first added window that contains the id, or null when none does.
     */
    private static View findWindow(int childId) {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (view.findViewById(childId) != null) {
                return view;
            }
        }
        return null;
    }

    private static void click(int id) {
        // Runs pending looper work first so a window the previous step opened has been added.
        idle();
        findWindow(id).findViewById(id).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // A timeout fails with the engine log in the message.
            assertTrue("timed out; engine log: " + log(), System.currentTimeMillis() < deadline);
            // idleFor advances Robolectric's clock and runs due tasks, and the real sleep lets
            // background threads and child processes progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
