/*
 * Each test drives a part the way its host would: services through Robolectric controllers, the
 * Shizuku starter through a raw binder transact, NSD discovery through the shadow NsdManager, and
 * the script UI from a worker thread. The shadow NsdManager records listeners, and the tests
 * invoke them by hand. Loopback ServerSockets supply reachable ports, and a socket closed at once
 * supplies an unreachable one. idleUntil lets main-looper and background work both progress, and
 * it fails after ten seconds.
 */
package com.lx.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lx.go.infra.TestShell;
import com.lx.go.overlay.DeviceDataCollector;
import com.lx.go.scriptui.ScriptUiActivity;
import com.lx.go.scriptui.ScriptUiController;
import com.lx.go.shizuku.IShizukuShellStarter;
import com.lx.go.shizuku.ShizukuShellStarterService;
import com.lx.go.webui.WebAppInterface;
import com.lx.go.webui.WebUiLaunchStore;
import com.lx.go.webui.WebViewFloatingService;
import com.pelvolix.privshell.internal.WirelessPairingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The parts that a host or a caller starts, each run as its host runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void webUiShowsThePendingUrlOrStopsWithoutOne() {
        // The URL is saved before the service starts; the test then expects the webView in the
        // first added window to have loaded it.
        WebUiLaunchStore.savePendingUrl(app, "http://127.0.0.1:1/page");
        Robolectric.buildService(WebViewFloatingService.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        WebView webView = windows.getViews().get(0).findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:1/page", shadowOf(webView).getLastLoadedUrl());

        // A second instance finds no pending URL, which means the first start is expected to have
        // taken it, and it stops itself.
        ServiceController<WebViewFloatingService> empty = Robolectric.buildService(WebViewFloatingService.class).create();
        empty.startCommand(0, 2);
        assertTrue(shadowOf(empty.get()).isStoppedBySelf());
    }

    @Test
    public void webViewSizesStayWithinTheScreen() {
        WindowManager windowManager = app.getSystemService(WindowManager.class);
        // The bridge changes this same params object, so the checks below read width and height
        // from it directly.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(10, 10,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT);
        View view = new FrameLayout(app);
        windowManager.addView(view, params);
        WebAppInterface bridge = new WebAppInterface(app, windowManager, view, params);
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // 100 dp becomes round(100 * density) px; 100000 dp of height is clamped to the screen
        // height. Each result is checked after idling the main looper.
        bridge.setWebViewSizeDp(100, 100_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Math.round(100 * metrics.density), params.width);
        assertEquals(metrics.heightPixels, params.height);
        // A pixel width larger than the screen is clamped to widthPixels, while 20 px fits and is
        // kept.
        bridge.setWebViewSizePx(100_000, 20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(metrics.widthPixels, params.width);
        assertEquals(20, params.height);
        bridge.setWebViewSizePercent(50, 0);
        // Only the result of this later call is checked. Percent sizes are truncated by the int
        // cast, so a width of 1080 px gives 540 and a height of 1920 px gives 480.
        bridge.setWebViewSizePercent(50, 25);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((int) (metrics.widthPixels * 0.5f), params.width);
        assertEquals((int) (metrics.heightPixels * 0.25f), params.height);
    }

    @Test
    public void shizukuStarterReportsTheScriptsExitThroughItsBinder() throws Exception {
        assertTrue(startShell("exit 0"));
        assertFalse(startShell("echo failing; exit 3"));
    }

    private static boolean startShell(String script) throws Exception {
        // The script goes into a temp file whose path is the only argument after the interface
        // token; FIRST_CALL_TRANSACTION + 1 selects the interface's second method.
        File file = File.createTempFile("shell", ".sh");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(IShizukuShellStarter.DESCRIPTOR);
        data.writeString(file.getPath());
        assertTrue(new ShizukuShellStarterService().transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0));
        // The reply is rewound before reading; readException throws if the service wrote an
        // exception, then an int of 1 means the script exited 0.
        reply.setDataPosition(0);
        reply.readException();
        return reply.readInt() == 1;
    }

    @Test
    public void pairingDiscoveryReportsAReachableEndpointOnceThenLossAndFailedResolves() throws Exception {
        WirelessPairingManager pairing = new WirelessPairingManager(app);
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        List<String> events = new CopyOnWriteArrayList<>();
        WirelessPairingManager.PairingDiscoveryListener listener = new WirelessPairingManager.PairingDiscoveryListener() {
            public void onServiceFound(String host, int port) { events.add("found " + host + ":" + port); }
            public void onServiceLost() { events.add("lost"); }
            public void onError(String reason) { events.add(reason); }
        };
        try (ServerSocket endpoint = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pairing.startPairingDiscovery(listener);
            // The shadow keeps the discovery listener registered for the pairing type; the test
            // calls it as NSD would.
            NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_adb-tls-pairing._tcp").get(0);
            NsdServiceInfo service = service("pair");
            discovery.onServiceFound(service);
            nsd.getResolveListeners(service).get(0).onServiceResolved(resolved(service, endpoint.getLocalPort()));
            idleUntil(() -> !events.isEmpty());
            // Finding the same service again starts no new resolve, so only one event is reported
            // for it.
            discovery.onServiceFound(service);
            assertEquals(1, nsd.getResolveListeners(service).size());
            discovery.onServiceLost(service);
            idleUntil(() -> events.size() == 2);
            assertEquals(List.of("found 127.0.0.1:" + endpoint.getLocalPort(), "lost"), events);

            NsdServiceInfo failing = service("failing");
            discovery.onServiceFound(failing);
            // The manager retries a failing resolve. Each pass waits for a new resolve listener
            // and fails it, and the single error event arrives only after the third failure,
            // carrying the code 0 given here.
            for (int attempt = 1; attempt <= 3; attempt++) {
                // A copy of attempt, because the lambda needs an effectively final value.
                int current = attempt;
                idleUntil(() -> resolves(nsd, failing) == current);
                nsd.getResolveListeners(failing).get(current - 1).onResolveFailed(failing, 0);
            }
            idleUntil(() -> events.size() == 3);
            assertEquals("Resolve failed: 0", events.get(2));
            pairing.stopPairingDiscovery();
        }
    }

    @Test
    public void connectDiscoveryReturnsTheFirstReachableEndpointOrNull() throws Exception {
        WirelessPairingManager pairing = new WirelessPairingManager(app);
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        // No service is ever found here, so the call returns null once its 100 ms have passed.
        assertNull(pairing.awaitConnectEndpoint(100));
        try (ServerSocket endpoint = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Runs on another thread because the call blocks; services are fed only after exactly
            // one connect discovery listener is registered.
            CompletableFuture<WirelessPairingManager.Endpoint> found = CompletableFuture.supplyAsync(() -> {
                try {
                    return pairing.awaitConnectEndpoint(10_000);
                } catch (InterruptedException e) {
                    return null;
                }
            });
            idleUntil(() -> nsd.getDiscoveryListeners("_adb-tls-connect._tcp") != null
                    && nsd.getDiscoveryListeners("_adb-tls-connect._tcp").size() == 1);
            NsdServiceInfo closed = service("closed");
            NsdServiceInfo open = service("open");
            NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_adb-tls-connect._tcp").get(0);
            discovery.onServiceFound(closed);
            discovery.onServiceFound(open);
            int closedPort;
            // The socket is closed at once, so nothing listens on closedPort and the endpoint
            // resolved for closed is unreachable.
            try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = gone.getLocalPort();
            }
            nsd.getResolveListeners(closed).get(0).onServiceResolved(resolved(closed, closedPort));
            // The open service's resolve is awaited only after closed has been resolved, so the
            // two resolves are served one after the other.
            idleUntil(() -> resolves(nsd, open) == 1);
            nsd.getResolveListeners(open).get(0).onServiceResolved(resolved(open, endpoint.getLocalPort()));
            // The unreachable endpoint is skipped and the open one's port is returned.
            assertEquals(endpoint.getLocalPort(), found.get().port);
        }
    }

    private static int resolves(ShadowNsdManager nsd, NsdServiceInfo service) {
        // The shadow returns null when no listener has been registered, which counts as zero here.
        return nsd.getResolveListeners(service) == null ? 0 : nsd.getResolveListeners(service).size();
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_adb._tcp");
        return info;
    }

    private static NsdServiceInfo resolved(NsdServiceInfo service, int port) {
        // The resolved copy gets a new name, the loopback host and the given port.
        NsdServiceInfo info = service("resolved-" + service.getServiceName());
        info.setHost(InetAddress.getLoopbackAddress());
        info.setPort(port);
        return info;
    }

    @Test
    public void deviceDataReadsSortedObjectsThroughShellOrJavaAndNamesBadFiles() throws Exception {
        File dir = Files.createTempDirectory("userdata").toFile();
        // a.JSON comes first, so the order is by name, the extension is matched ignoring case and
        // c.txt is left out; a trailing newline is accepted.
        Files.write(new File(dir, "b.json").toPath(), "{\"b\":2}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "a.JSON").toPath(), "{\"a\":1}\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "c.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        for (boolean granted : new boolean[]{true, false}) {
            // The same directory must give the same result whether or not the privileged shell is
            // granted.
            TestShell.setGranted(granted);
            DeviceDataCollector.Result result = DeviceDataCollector.readDirectory(dir);
            assertTrue(result.getMessage(), result.isSuccess());
            assertEquals("[{\"a\":1},{\"b\":2}]", result.getItems().toString());
        }
        TestShell.setGranted(true);
        // Trailing data after the first object makes the file invalid JSON, and a top-level array
        // is refused; each message names the offending file.
        Files.write(new File(dir, "d.json").toPath(), "{\"d\":1}{}".getBytes(StandardCharsets.UTF_8));
        assertEquals("invalid JSON in file: d.json", DeviceDataCollector.readDirectory(dir).getMessage());
        Files.write(new File(dir, "d.json").toPath(), "[1]".getBytes(StandardCharsets.UTF_8));
        assertEquals("top-level JSON must be an object: d.json", DeviceDataCollector.readDirectory(dir).getMessage());
        assertEquals("设备数据不存在，运行脚本后会自动记录角色数据",
                DeviceDataCollector.readDirectory(new File(dir, "missing")).getMessage());
    }

    @Test
    public void scriptUiOpensFromAWorkerAndActsOnItsActivity() throws Exception {
        ScriptUiController ui = new ScriptUiController(app);
        // open runs on a worker because it waits for the activity; the loop builds each started
        // ScriptUiActivity so that open can finish.
        CompletableFuture<Boolean> opened = CompletableFuture.supplyAsync(ui::open);
        idleUntil(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                assertEquals(ScriptUiActivity.class.getName(), intent.getComponent().getClassName());
                Robolectric.buildActivity(ScriptUiActivity.class, intent).setup();
            }
            return opened.isDone();
        });
        assertTrue(opened.get());
        assertNotNull(ui.getRoot());
        ui.getRoot().addView(new View(app));
        // clear and close take effect on the main looper, so it is idled before each check.
        ui.clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ui.getRoot().getChildCount());
        ScriptUiActivity activity = ui.getActivity();
        ui.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
