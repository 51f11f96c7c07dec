/*
 * Keeps a floating ball on screen and a menu that starts, pauses, resumes and stops the script.
 * onCreate builds the script controller and preview manager, starts the control center with this
 * service as overlay gateway and dialog provider, and adds the ball; onDestroy kills the script
 * before stopping the center and removing the windows. Gateway and dialog calls are posted to
 * mainHandler; alert and toast wait until their window is added, and inputAlert waits for a tap.
 * Script callbacks switch the ball icon, and an error builds a crash report on a worker thread
 * before showing it.
 */
package com.lx.go.overlay;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lx.go.MainActivity;
import com.lx.go.R;
import com.lx.go.control.AutoGoControlCenter;
import com.lx.go.databinding.CustomToastViewBinding;
import com.lx.go.databinding.FloatBigBinding;
import com.lx.go.databinding.FloatSmallBinding;
import com.lx.go.databinding.FloatingAlertBinding;
import com.lx.go.databinding.FloatingInputAlertBinding;
import com.lx.go.preview.PreviewProcessManager;
import com.lx.go.script.ScriptController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The floating ball and its menu. It creates the script controller, the preview manager and the
 * control center, and shows the windows that the engine asks for.
 */
public class FloatingBallService extends Service implements OverlayControlGateway,
        ScriptController.ScriptCallback, AutoGoControlCenter.Dialogs {

    /**
     * How long a pause or stop waits for the engine's OK before the signal or kill.
     */
    private static final long ENGINE_ANSWER_TIMEOUT_MS = 3000L;
    /**
     * Upper bound on how long onDestroy waits for the forced kill before stopping the control
     * center.
     */
    private static final long FORCE_KILL_WAIT_MS = 3000L;
    private static final long TOAST_DURATION_MS = 2000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Alert, input and toast windows currently added, so onDestroy can remove any still open; it
     * is only touched on the main thread.
     */
    private final List<View> dialogWindows = new ArrayList<>();
    /**
     * Volatile because inputAlert polls it from the thread that waits for an answer, while
     * onDestroy sets it on the main thread.
     */
    private volatile boolean destroyed;
    private WindowManager windowManager;
    private ScriptController scriptController;
    private PreviewProcessManager previewProcessManager;
    private FloatSmallBinding ball;
    private WindowManager.LayoutParams ballParams;
    /**
     * Vertical position as a ratio, recorded by moveBall and used after a configuration change; it
     * stays 0 until the first moveBall.
     */
    private float ballPositionRatio;
    private FloatBigBinding menu;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        scriptController = new ScriptController(this, getPackageName(), this);
        previewProcessManager = new PreviewProcessManager(this);
        // The result is ignored, so the ball shows even when no port could be bound.
        AutoGoControlCenter.start(this, scriptController, this, this, previewProcessManager);

        ball = FloatSmallBinding.inflate(LayoutInflater.from(this));
        ballParams = overlayParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, Gravity.TOP | Gravity.START);
        // Starts just below the status bar.
        ballParams.y = topInset();
        ball.floatImg.setOnClickListener(v -> showMenu());
        windowManager.addView(ball.getRoot(), ballParams);
    }

    @Override
    public void onDestroy() {
        // Set first, so an inputAlert still waiting gives up at its next 500 ms check and returns
        // the cancelled result.
        destroyed = true;
        // The kill is awaited, up to FORCE_KILL_WAIT_MS, while the control center still runs; only
        // then is the center stopped.
        previewProcessManager.onServiceDestroy();
        scriptController.forceKill();
        scriptController.awaitForceKill(FORCE_KILL_WAIT_MS);
        AutoGoControlCenter.stop();
        hideMenu();
        removeWindow(ball.getRoot());
        // Iterates over a copy because removeWindow removes entries from dialogWindows.
        for (View view : new ArrayList<>(dialogWindows)) {
            removeWindow(view);
        }
        // Cleared so posted moveBall actions, icon updates and configuration changes that run
        // after destruction do nothing.
        ball = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ball != null) {
            // Recomputes y from the saved ratio with the new screen height and insets instead of
            // keeping the old pixel value.
            ballParams.y = FloatingBallVerticalBounds.restorePosition(ballPositionRatio, topInset(),
                    screenHeight(), ballHeight());
            windowManager.updateViewLayout(ball.getRoot(), ballParams);
        }
    }

    private void showMenu() {
        // Only one menu exists at a time; a second showMenu or showMainUi while it is open does
        // nothing.
        if (menu != null) {
            return;
        }
        menu = FloatBigBinding.inflate(LayoutInflater.from(this));
        menu.btnLogo.setOnClickListener(v -> hideMenu());
        menu.btnOpen.setOnClickListener(v -> scriptController.start());
        menu.btnPause.setOnClickListener(v -> togglePause());
        menu.btnClose.setOnClickListener(v -> scriptController.stopAfter(
                () -> AutoGoControlCenter.emitLifecycleEventAndWait("stop", ENGINE_ANSWER_TIMEOUT_MS), null));
        menu.btnSettings.setOnClickListener(v -> {
            hideMenu();
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
        WindowManager.LayoutParams params = overlayParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                Gravity.TOP | Gravity.START);
        // The menu opens at the ball's current position.
        params.x = ballParams.x;
        params.y = ballParams.y;
        windowManager.addView(menu.getRoot(), params);
    }

    private void hideMenu() {
        if (menu != null) {
            removeWindow(menu.getRoot());
            menu = null;
        }
    }

    private void togglePause() {
        if (scriptController.isPaused()) {
            // Resuming notifies the engine without waiting, while pausing waits for the engine's
            // answer to "pause".
            scriptController.resumeThen(() -> AutoGoControlCenter.emitLifecycleEvent("resume"));
        } else {
            scriptController.pauseAfter(
                    () -> AutoGoControlCenter.emitLifecycleEventAndWait("pause", ENGINE_ANSWER_TIMEOUT_MS), null);
        }
    }

    @Override
    public void showMainUi(String message) {
        // Posted to the main looper, so the caller returns before the menu appears; a null or
        // empty message shows no toast.
        mainHandler.post(() -> {
            showMenu();
            if (message != null && !message.isEmpty()) {
                showToast(message);
            }
        });
    }

    @Override
    public void hideMainUi() {
        mainHandler.post(this::hideMenu);
    }

    @Override
    public void moveBall(int x, int y) {
        mainHandler.post(() -> {
            if (ball == null) {
                return;
            }
            int topInset = topInset();
            int screenHeight = screenHeight();
            int ballHeight = ballHeight();
            ballParams.x = x;
            // y is clamped to the screen, while the ratio is computed from the y passed in.
            ballParams.y = FloatingBallVerticalBounds.clamp(y, topInset, screenHeight, ballHeight);
            ballPositionRatio = FloatingBallVerticalBounds.positionRatio(y, topInset, screenHeight, ballHeight);
            windowManager.updateViewLayout(ball.getRoot(), ballParams);
        });
    }

    @Override
    public void onScriptStarted() {
        setBallIcon(R.drawable.ball_running);
    }

    @Override
    public void onScriptStopped() {
        setBallIcon(R.drawable.ball_idle);
    }

    @Override
    public void onScriptError(String error) {
        // Collecting and saving the report run on their own thread; only the alert goes back to
        // the main thread.
        new Thread(() -> {
            CrashReportCollector.CrashReport report = CrashReportCollector.collect(error, this);
            String savedPath = CrashReportCollector.saveLocal(report);
            mainHandler.post(() -> showAlert(getString(R.string.script_error), report.toDisplaySummary(savedPath)));
        }, "CrashReport").start();
    }

    @Override
    public void onScriptPaused() {
        setBallIcon(R.drawable.ball_paused);
    }

    @Override
    public void onScriptResumed() {
        setBallIcon(R.drawable.ball_running);
    }

    private void setBallIcon(int drawable) {
        if (ball != null) {
            ball.floatImg1.setImageResource(drawable);
        }
    }

    @Override
    public void alert(String title, String message) {
        runOnMainAndWait(() -> showAlert(title, message));
    }

    @Override
    public InputAlertResult inputAlert(String title, String message, String defaultText) {
        CountDownLatch answered = new CountDownLatch(1);
        // A one-element array lets the click listener replace the result. It starts as the
        // cancelled answer ("", false), which is returned if the service is destroyed before a
        // tap.
        InputAlertResult[] result = new InputAlertResult[]{new InputAlertResult("", false)};
        mainHandler.post(() -> {
            FloatingInputAlertBinding input = FloatingInputAlertBinding.inflate(LayoutInflater.from(this));
            input.floatingInputTitle.setText(title);
            input.floatingInputMessage.setText(message);
            input.floatingInputEditText.setText(defaultText);
            View.OnClickListener answer = v -> {
                // Button 1 confirms; button 2 cancels and returns empty text even if something was
                // typed.
                boolean confirmed = v == input.floatingInputBtn1;
                result[0] = new InputAlertResult(
                        confirmed ? input.floatingInputEditText.getText().toString() : "", confirmed);
                removeWindow(input.getRoot());
                answered.countDown();
            };
            input.floatingInputBtn1.setOnClickListener(answer);
            input.floatingInputBtn2.setOnClickListener(answer);
            // Focusable, so that the text can be typed.
            addDialogWindow(input.getRoot(), overlayParams(0, Gravity.CENTER));
        });
        try {
            // Waits for a tap; a destroyed service answers as cancelled.
            while (!answered.await(500, TimeUnit.MILLISECONDS)) {
                // Checked every 500 ms, so a destroy is noticed within about half a second.
                if (destroyed) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt also ends the wait and returns whatever result is set, with the flag
            // restored.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    @Override
    public void toast(String message) {
        runOnMainAndWait(() -> showToast(message));
    }

    private void showAlert(String title, String message) {
        FloatingAlertBinding alert = FloatingAlertBinding.inflate(LayoutInflater.from(this));
        alert.floatingAlertTitle.setText(title);
        alert.floatingAlertMessage.setText(message);
        alert.floatingAlertOkButton.setOnClickListener(v -> removeWindow(alert.getRoot()));
        alert.floatingAlertCopyButton.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(title, message));
            showToast(getString(R.string.copied));
        });
        // Not focusable, so the alert does not take keyboard focus from the app beneath it; its
        // buttons still receive taps.
        addDialogWindow(alert.getRoot(), overlayParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, Gravity.CENTER));
    }

    private void showToast(String message) {
        CustomToastViewBinding toast = CustomToastViewBinding.inflate(LayoutInflater.from(this));
        toast.tvToast.setText(message);
        WindowManager.LayoutParams params = overlayParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Sits an eighth of the screen height above the bottom, e.g. 300 px on a screen 2400 px
        // tall.
        params.y = screenHeight() / 8;
        addDialogWindow(toast.getRoot(), params);
        // Removal is scheduled regardless; removeWindow tolerates a view that onDestroy has
        // already removed.
        mainHandler.postDelayed(() -> removeWindow(toast.getRoot()), TOAST_DURATION_MS);
    }

    private void addDialogWindow(View view, WindowManager.LayoutParams params) {
        windowManager.addView(view, params);
        dialogWindows.add(view);
    }

    private void removeWindow(View view) {
        dialogWindows.remove(view);
        try {
            windowManager.removeView(view);
        } catch (IllegalArgumentException ignored) {
            // Already removed.
        }
    }

    private void runOnMainAndWait(Runnable action) {
        // On the main thread the action runs inline, because posting and then waiting there would
        // deadlock.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        mainHandler.post(() -> {
            try {
                action.run();
            } finally {
                // Counted down in finally, so a throwing action does not leave the caller waiting
                // forever.
                done.countDown();
            }
        });
        try {
            // Waits with no time-out, unlike inputAlert.
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static WindowManager.LayoutParams overlayParams(int flags, int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        return params;
    }

    private int topInset() {
        // Reads the platform's status bar height resource and gives 0 when it is not found.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    private int screenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    private int ballHeight() {
        View root = ball.getRoot();
        // Before the first layout the height is 0, so the view is measured unconstrained to get
        // the height it would take.
        if (root.getHeight() <= 0) {
            root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            return root.getMeasuredHeight();
        }
        return root.getHeight();
    }
}
