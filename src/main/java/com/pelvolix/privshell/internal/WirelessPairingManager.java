/*
 * Discovers wireless ADB endpoints over Android NSD (mDNS) and checks each one with a real TCP
 * connect before handing it out. Pairing discovery is a session opened by startPairingDiscovery
 * and closed by stopPairingDiscovery. Each start or stop bumps a generation counter, and every
 * callback, timeout, retry and probe task checks that generation and the listener field, so work
 * left over from an old session is dropped. A found pairing service is resolved with a timeout and
 * retries, then probed on a single background thread before the listener hears about it on the
 * main thread. awaitConnectEndpoint blocks its caller, resolves connect services one at a time and
 * returns the first reachable one or null; both paths hold a Wi-Fi multicast lock while
 * discovering.
 */
package com.pelvolix.privshell.internal;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages mDNS/NSD discovery for wireless ADB:
 *   - Finds _adb-tls-pairing._tcp  → calls onServiceFound(host, port)
 *   - Finds _adb-tls-connect._tcp  → used by awaitConnectEndpoint
 *
 * A failed pairing resolveService call is retried, up to MAX_RESOLVE_RETRIES
 * attempts in total, with a short delay between attempts.
 */
public final class WirelessPairingManager {

    private static final String TAG                      = "WirelessPairing";
    private static final String PAIRING_SERVICE_TYPE     = "_adb-tls-pairing._tcp";
    private static final String CONNECT_SERVICE_TYPE     = "_adb-tls-connect._tcp";
    /**
     * Applies to each resolve attempt separately. If neither resolve callback arrives in time, the
     * attempt ends with onError and is not retried.
     */
    private static final long   RESOLVE_TIMEOUT_MS       = 5_000L;
    /**
     * Bounds each blocking socket connect on the verifier thread, so one probe takes at most about
     * this long.
     */
    private static final int    PAIRING_PORT_CHECK_TIMEOUT_MS = 700;
    private static final int    CONNECT_PORT_CHECK_TIMEOUT_MS = 700;
    /**
     * Counts attempts, not retries: with 3, attempt indices 0, 1 and 2 run, and a failure on index
     * 2 reports the error.
     */
    private static final int    MAX_RESOLVE_RETRIES      = 3;

    /**
     * The manager posts every call of this interface through mainHandler, so they arrive on the
     * main thread.
     */
    public interface PairingDiscoveryListener {
        void onServiceFound(String host, int port);
        void onServiceLost();
        void onError(String reason);
    }

    public static final class Endpoint {
        public final String host;
        public final int port;
        public Endpoint(String host, int port) { this.host = host; this.port = port; }
    }

    private final NsdManager    nsdManager;
    private final WifiManager   wifiManager;
    private final Handler       mainHandler  = new Handler(Looper.getMainLooper());
    private final ExecutorService verifierExecutor = Executors.newSingleThreadExecutor();

    /**
     * Non-null only while a pairing session runs; isCurrentPairingDiscovery treats null as "no
     * session".
     */
    private volatile NsdManager.DiscoveryListener pairingDiscoveryListener;
    /**
     * Captured by each session's callbacks. Starting from 4, a restart calls stop (to 5) and then
     * increments to 6, so callbacks still carrying 4 or 5 are ignored.
     */
    private volatile int pairingDiscoveryGeneration;
    /**
     * Lets only one service resolve at a time per session. Finds that arrive while it is set are
     * dropped, not queued.
     */
    private volatile boolean resolveInProgress;
    /**
     * Once set, later finds are ignored until onServiceLost or a new start clears it.
     */
    private volatile boolean resolvedSuccessfully;
    private WifiManager.MulticastLock pairingMulticastLock;

    /**
     * Either system service may be null. With no NsdManager, both discovery paths give up before
     * registering anything.
     */
    public WirelessPairingManager(Context context) {
        Context app = context.getApplicationContext();
        nsdManager  = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    public synchronized void startPairingDiscovery(final PairingDiscoveryListener listener) {
        Log.d(TAG, "start pairing discovery");
        // Stops any earlier session first, so a second start replaces the old listener instead of
        // running beside it.
        stopPairingDiscovery();
        resolvedSuccessfully = false;
        resolveInProgress    = false;

        if (nsdManager == null) {
            Log.d(TAG, "pairing discovery skipped: NSD unavailable");
            mainHandler.post(() -> listener.onError("NSD unavailable"));
            return;
        }

        // Taken only after the NSD check, so the early-return path holds no lock. Only
        // stopPairingDiscovery releases it.
        acquirePairingMulticastLock();
        final int generation = ++pairingDiscoveryGeneration;

        pairingDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.d(TAG, "pairing discovery failed: " + errorCode);
                mainHandler.post(() -> listener.onError("Pairing discovery failed: " + errorCode));
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {}

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "pairing discovery started: " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "pairing discovery stopped: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                if (!isCurrentPairingDiscovery(generation) || resolvedSuccessfully) {
                    Log.d(TAG, "onServiceFound ignored (already resolved)");
                    return;
                }
                // A dropped service is tried again only if NSD reports it again after the flag
                // clears.
                if (resolveInProgress) {
                    Log.d(TAG, "onServiceFound ignored (resolve already in progress): "
                            + serviceInfo.getServiceName());
                    return;
                }
                resolveInProgress = true;
                Log.d(TAG, "Service found: " + serviceInfo.getServiceName());
                // Begin retry loop (attempt 0)
                resolveWithRetry(serviceInfo, listener, 0, generation);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                // Clears both flags for any lost service, not only the resolved one, so the next
                // find can resolve afresh.
                if (!isCurrentPairingDiscovery(generation)) return;
                resolvedSuccessfully = false;
                resolveInProgress    = false;
                Log.d(TAG, "Service lost: " + serviceInfo.getServiceName());
                mainHandler.post(listener::onServiceLost);
            }
        };

        // The same listener object must later reach stopServiceDiscovery, which is why it is kept
        // in a field.
        nsdManager.discoverServices(PAIRING_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD,
                pairingDiscoveryListener);
    }

    /**
     * Attempt to resolve {@code serviceInfo}, making up to MAX_RESOLVE_RETRIES
     * attempts in total when resolving fails.
     *
     * After FAILURE_ALREADY_ACTIVE the next attempt waits 1500 ms;
     * after other error codes it waits 500 ms.
     */
    private void resolveWithRetry(
            NsdServiceInfo serviceInfo,
            PairingDiscoveryListener listener,
            int attempt,
            int generation) {

        // Also catches delayed retries that fire after the session was stopped or another endpoint
        // already succeeded.
        if (!isCurrentPairingDiscovery(generation) || resolvedSuccessfully) return;

        // Per-attempt timeout guard
        AtomicBoolean resolved = new AtomicBoolean(false);
        // The timeout and the two resolve callbacks share the one-shot resolved flag: whichever
        // wins the compare-and-set acts, and the rest return.
        Runnable timeoutRunnable = () -> {
            if (!isCurrentPairingDiscovery(generation)) return;
            if (resolved.compareAndSet(false, true) && !resolvedSuccessfully) {
                Log.w(TAG, "Resolve timed out (attempt " + (attempt + 1) + ")");
                resolveInProgress = false;
                mainHandler.post(() -> listener.onError("Resolve timed out"));
            }
        };
        // The timer is armed before resolveService, so a callback that never arrives still ends
        // the attempt.
        mainHandler.postDelayed(timeoutRunnable, RESOLVE_TIMEOUT_MS);

        nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo failedInfo, int errorCode) {
                // Losing here means the timeout already fired and reported an error.
                if (!resolved.compareAndSet(false, true)) return;
                mainHandler.removeCallbacks(timeoutRunnable);
                if (!isCurrentPairingDiscovery(generation) || resolvedSuccessfully) return;

                // With attempt index 0 failing, index 1 runs after the delay, then index 2. A
                // failure on index 2 gives 3 < 3, which is false, so the else branch reports.
                if (attempt + 1 < MAX_RESOLVE_RETRIES) {
                    // ALREADY_ACTIVE: wait longer before the next attempt.
                    long retryDelay = (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) ? 1500L : 500L;
                    if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                        Log.w(TAG, "Resolve ALREADY_ACTIVE — retry in " + retryDelay + "ms");
                    }
                    // resolveInProgress stays true during the delay, so new finds are still
                    // dropped. The retry resolves failedInfo.
                    mainHandler.postDelayed(
                            () -> resolveWithRetry(failedInfo, listener, attempt + 1, generation),
                            retryDelay);
                } else {
                    resolveInProgress = false;
                    mainHandler.post(() -> listener.onError("Resolve failed: " + errorCode));
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo resolvedInfo) {
                if (!resolved.compareAndSet(false, true)) return;
                mainHandler.removeCallbacks(timeoutRunnable);
                if (resolvedSuccessfully) return;

                // A missing host becomes an empty string, which isEndpointReachable rejects, so it
                // is handled like an unreachable endpoint.
                String host = resolvedInfo.getHost() != null
                        ? resolvedInfo.getHost().getHostAddress() : "";
                int port = resolvedInfo.getPort();
                Log.d(TAG, "Service resolved: host=" + host + " port=" + port);

                // Probed off the NSD callback thread because the socket connect blocks for up to
                // 700 ms.
                verifierExecutor.execute(() ->
                        verifyResolvedPairingEndpoint(host, port, listener, generation));
            }
        });
    }

    private void verifyResolvedPairingEndpoint(
            String host, int port, PairingDiscoveryListener listener, int generation) {
        // Runs on verifierExecutor. Stale tasks exit before spending time on a connect.
        if (!isCurrentPairingDiscovery(generation)) return;
        if (!isEndpointReachable(host, port, PAIRING_PORT_CHECK_TIMEOUT_MS)) {
            Log.d(TAG, "resolved pairing endpoint is not reachable, keep searching: "
                    + host + ":" + port);
            // An unreachable endpoint is not reported to the listener. Clearing the flag lets the
            // next onServiceFound of this session try again.
            if (isCurrentPairingDiscovery(generation)) resolveInProgress = false;
            return;
        }
        // Checked again because a stop or another success may have happened during the blocking
        // connect.
        if (!isCurrentPairingDiscovery(generation) || resolvedSuccessfully) {
            if (isCurrentPairingDiscovery(generation)) resolveInProgress = false;
            return;
        }
        // Set before posting so finds that arrive in the meantime are ignored at once.
        resolvedSuccessfully = true;
        resolveInProgress    = false;
        mainHandler.post(() -> {
            // Checked again on the main thread, since a stop may run between the post and this
            // callback.
            if (isCurrentPairingDiscovery(generation)) {
                listener.onServiceFound(host, port);
            }
        });
    }

    /**
     * A full TCP handshake, then close through try-with-resources. Any exception counts as
     * unreachable, and out-of-range ports are refused before a socket is built.
     */
    private boolean isEndpointReachable(String host, int port, int timeoutMs) {
        if (host == null || host.isEmpty() || port <= 0 || port > 65535) return false;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public synchronized void stopPairingDiscovery() {
        // Invalidates every pending timeout, retry and probe of the current session. With no
        // session active, only the counter changes and the lock release is a no-op.
        pairingDiscoveryGeneration++;
        resolveInProgress = false;
        if (nsdManager != null && pairingDiscoveryListener != null) {
            // Exceptions are swallowed so the listener is still cleared and the lock still
            // released.
            try { nsdManager.stopServiceDiscovery(pairingDiscoveryListener); }
            catch (Exception ignored) {}
        }
        pairingDiscoveryListener = null;
        releasePairingMulticastLock();
    }

    private boolean isCurrentPairingDiscovery(int generation) {
        // Both tests are needed: the listener is null after a stop, and the generation differs
        // after a restart.
        return pairingDiscoveryListener != null && pairingDiscoveryGeneration == generation;
    }

    /**
     * Blocks the caller for up to timeoutMs. Returns null if NSD is missing, discovery fails to
     * start, or nothing reachable turns up in time. Each call uses only its own locals and lock.
     */
    public Endpoint awaitConnectEndpoint(long timeoutMs) throws InterruptedException {
        if (nsdManager == null) {
            Log.d(TAG, "connect discovery skipped: NSD unavailable");
            return null;
        }
        Log.d(TAG, "start connect discovery, timeout=" + timeoutMs);
        WifiManager.MulticastLock discoveryMulticastLock =
                acquireMulticastLock("PrivShellConnectDiscovery");

        // Counted down at most once, guarded by completed, on success or on a discovery failure.
        final CountDownLatch           latch     = new CountDownLatch(1);
        final Endpoint[]               result    = new Endpoint[1];
        final AtomicBoolean            completed = new AtomicBoolean(false);
        // Set when the wait ends, turning late queue and resolve work into no-ops.
        final AtomicBoolean            stopped   = new AtomicBoolean(false);

        // Resolves found services strictly one at a time. The resolving slot is freed after a
        // failure, a missing host or an unreachable probe, and the next queued service is then
        // pulled.
        class ConnectResolver {
            private final Object lock = new Object();
            private final ArrayDeque<NsdServiceInfo> queue = new ArrayDeque<>();
            private boolean resolving;

            void enqueue(NsdServiceInfo info) {
                if (completed.get() || stopped.get()) return;
                // Only the queue insert is locked. resolveNext calls resolveService outside the
                // lock.
                synchronized (lock) { queue.add(info); }
                resolveNext();
            }

            void resolveNext() {
                if (completed.get() || stopped.get()) return;
                NsdServiceInfo info;
                synchronized (lock) {
                    // The busy check and the poll share one lock, so two threads cannot both start
                    // a resolve.
                    if (resolving) return;
                    info = queue.poll();
                    if (info == null) return;
                    resolving = true;
                }
                nsdManager.resolveService(info, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        Log.d(TAG, "connect service resolve failed: " + errorCode);
                        markReadyForNext();
                        resolveNext();
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo resolvedInfo) {
                        if (resolvedInfo.getHost() == null) {
                            Log.d(TAG, "connect service resolved without host");
                            markReadyForNext();
                            resolveNext();
                            return;
                        }
                        Endpoint endpoint = new Endpoint(
                                resolvedInfo.getHost().getHostAddress(),
                                resolvedInfo.getPort());
                        Log.d(TAG, "connect service resolved: "
                                + endpoint.host + ":" + endpoint.port);
                        // The slot stays taken until the probe finishes, so only one probe runs
                        // per call.
                        verifierExecutor.execute(() -> verifyConnectEndpoint(endpoint));
                    }
                });
            }

            private void verifyConnectEndpoint(Endpoint endpoint) {
                if (completed.get() || stopped.get()) {
                    // Clears the queue so nothing further is resolved once the call is done.
                    markFinished();
                    return;
                }
                if (!isEndpointReachable(
                        endpoint.host, endpoint.port, CONNECT_PORT_CHECK_TIMEOUT_MS)) {
                    Log.d(TAG, "resolved connect endpoint is not reachable, keep searching: "
                            + endpoint.host + ":" + endpoint.port);
                    markReadyForNext();
                    resolveNext();
                    return;
                }
                // Only the first reachable endpoint is stored. It is written before countDown, so
                // the waiting thread sees it after await returns.
                if (completed.compareAndSet(false, true)) {
                    result[0] = endpoint;
                    Log.d(TAG, "connect endpoint reachable: "
                            + endpoint.host + ":" + endpoint.port);
                    latch.countDown();
                }
                markFinished();
            }

            private void markReadyForNext() { synchronized (lock) { resolving = false; } }
            private void markFinished()     { synchronized (lock) { resolving = false; queue.clear(); } }
        }

        final ConnectResolver connectResolver = new ConnectResolver();

        NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.d(TAG, "connect discovery failed: " + errorCode);
                // A failed start ends the wait at once, with a null result.
                if (completed.compareAndSet(false, true)) latch.countDown();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                if (completed.compareAndSet(false, true)) latch.countDown();
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "connect discovery started: " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {}

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "connect service found: " + serviceInfo.getServiceName());
                // Repeated finds of the same service are each queued and resolved again.
                connectResolver.enqueue(serviceInfo);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {}
        };

        nsdManager.discoverServices(CONNECT_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD,
                discoveryListener);
        try {
            // The await result is ignored: timeout and success both fall through, and result[0]
            // decides. An interrupt propagates, but only after the cleanup below.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } finally {
            // Set before stopping discovery so callbacks during teardown do nothing.
            stopped.set(true);
            try { nsdManager.stopServiceDiscovery(discoveryListener); } catch (Exception ignored) {}
            releaseMulticastLock(discoveryMulticastLock);
        }

        if (result[0] == null) {
            Log.d(TAG, "connect discovery finished without endpoint");
        }
        return result[0];
    }

    private void acquirePairingMulticastLock() {
        pairingMulticastLock = acquireMulticastLock("PrivShellPairingDiscovery");
    }

    private void releasePairingMulticastLock() {
        // The field is nulled so repeated stops release nothing twice.
        releaseMulticastLock(pairingMulticastLock);
        pairingMulticastLock = null;
    }

    /**
     * Returns null when Wi-Fi is unavailable or acquiring fails, and callers carry on without a
     * lock.
     */
    private WifiManager.MulticastLock acquireMulticastLock(String tag) {
        if (wifiManager == null) return null;
        try {
            WifiManager.MulticastLock lock = wifiManager.createMulticastLock(tag);
            // Not reference-counted, so a single release frees it whatever the number of acquires.
            lock.setReferenceCounted(false);
            lock.acquire();
            Log.d(TAG, "multicast lock acquired: " + tag);
            return lock;
        } catch (Exception e) {
            Log.d(TAG, "multicast lock acquire failed: " + tag, e);
            return null;
        }
    }

    private void releaseMulticastLock(WifiManager.MulticastLock lock) {
        if (lock == null) return;
        try {
            // Release runs only while the lock is held, and a null lock is a no-op.
            if (lock.isHeld()) {
                Log.d(TAG, "multicast lock released");
                lock.release();
            }
        } catch (Exception ignored) {}
    }
}
