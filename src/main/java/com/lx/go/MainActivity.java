/*
 * Displays whether the privileged shell is granted, sends the user to the overlay permission
 * screen when overlays are not allowed, and starts the floating ball service once they are.
 * onCreate wires the root button and asks for the overlay permission. onResume refreshes the
 * status text and starts the service, so returning from the settings screen both updates the label
 * and launches the ball. Root activation runs on a background thread, and its UI changes come back
 * through runOnUiThread.
 */
package com.lx.go;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.lx.go.databinding.ActivityMainBinding;
import com.lx.go.overlay.FloatingBallService;
import com.pelvolix.privshell.PrivShellManager;

/**
 * Shows whether the privileged shell is granted, activates it by root and starts the floating ball.
 */
public class MainActivity extends Activity {

    private ActivityMainBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.btnRoot.setOnClickListener(v -> activateByRoot());
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.overlay_permission_needed, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateStatus();
        // Also after returning from the overlay permission screen.
        if (Settings.canDrawOverlays(this)) {
            startService(new Intent(this, FloatingBallService.class));
        }
    }

    /**
     * The spinner shows and the button stays disabled until the request returns, so a second tap
     * cannot start a parallel request. The request runs on its own thread so the UI thread is not
     * held while it runs.
     */
    private void activateByRoot() {
        binding.progress.setVisibility(View.VISIBLE);
        binding.btnRoot.setEnabled(false);
        new Thread(() -> {
            PrivShellManager.requestPermissionByRoot(this);
            runOnUiThread(() -> {
                binding.progress.setVisibility(View.GONE);
                binding.btnRoot.setEnabled(true);
                updateStatus();
            });
        }, "RootActivation").start();
    }

    /**
     * Queries the status afresh on each call, so a grant made since the last resume or activation
     * shows up here.
     */
    private void updateStatus() {
        binding.tvStatus.setText(PrivShellManager.getPermissionStatus() == PackageManager.PERMISSION_GRANTED
                ? R.string.shell_granted : R.string.shell_not_granted);
    }
}
