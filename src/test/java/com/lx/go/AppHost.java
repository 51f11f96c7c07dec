/*
 * Every 100 ms, one loop drains the intents the app started and replays them into Robolectric
 * controllers, then compares the window manager's view list with the previous pass to log changes.
 * Services are kept per class name, so a repeated start reaches the same instance. All of them are
 * destroyed when the deadline passes.
 */
package com.lx.go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lx.go.control.AutoGoControlCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The README's start: plays the host's part for the app under Robolectric. It launches
 * MainActivity, creates the services and activities that the app starts, runs the main looper
 * for -Dseconds=N and prints the control port and each window that the app adds or removes.
 * Not a test: surefire runs it only when named, as in mvn test -Dtest=AppHost -Dseconds=120.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        // The property counts whole seconds; -Dseconds=120 puts the deadline 120000 ms ahead, and
        // a non-numeric value makes parseLong throw.
        long deadline = System.currentTimeMillis() + Long.parseLong(System.getProperty("seconds", "30")) * 1000L;
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        // This shadow lists the views added through the app's WindowManager, which is the source
        // of the window diffs.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The user grants the overlay permission when the app asks for it.
        ShadowSettings.setCanDrawOverlays(true);
        // setup takes the activity through create, start and resume.
        Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        List<View> shown = new ArrayList<>();
        int port = -1;
        while (System.currentTimeMillis() < deadline) {
            Intent intent;
            while ((intent = host.getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                // Only the first start of a class creates the service; later starts deliver the
                // new intent to it, always with flags 0 and start id 1.
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
            while ((intent = host.getNextStartedActivity()) != null) {
                // Activities in the app's own package are built and set up; implicit intents and
                // intents for other packages are only printed.
                if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup();
                } else {
                    System.out.println("host: " + intent);
                }
            }
            // Printed only on change; port starts at -1, so the first value read is always
            // printed.
            if (port != AutoGoControlCenter.getPort()) {
                port = AutoGoControlCenter.getPort();
                System.out.println("control port: " + port);
            }
            List<View> now = windows.getViews();
            for (View view : now) {
                if (!shown.contains(view)) {
                    System.out.println("window added: " + describe(view));
                }
            }
            for (View view : shown) {
                if (!now.contains(view)) {
                    System.out.println("window removed: " + describe(view));
                }
            }
            // A copy, so the next pass compares against this snapshot rather than the live list.
            shown = new ArrayList<>(now);
            // idleFor advances the main looper's clock and runs the tasks that fall due; the real
            // sleep lets background threads progress too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    /**
     * Depth-first: the id's resource entry name, then a TextView's quoted text, then each child in
     * turn. A group with id root holding a TextView reading Hi gives root "Hi" .
     */
    private static String describe(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getId() != View.NO_ID) {
            text.append(view.getResources().getResourceEntryName(view.getId())).append(' ');
        }
        if (view instanceof TextView) {
            text.append('"').append(((TextView) view).getText()).append("\" ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
