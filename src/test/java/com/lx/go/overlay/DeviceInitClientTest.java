/*
 * Runs DeviceInitClient over HTTPS against an external control-center stub process. Before each
 * test, a free port is picked and openssl makes a self-signed certificate for 127.0.0.1. That
 * certificate alone becomes the default trust for HttpsURLConnection. The stub is then started
 * with the port, the key pair and the one token it accepts, and is polled until it accepts
 * connections. Its address is stored in the client's preferences. Tests read the stub's stdout
 * line by line to see what the client sent. After each test, the default socket factory is
 * restored and the stub is killed.
 */
package com.lx.go.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeviceInitClientTest {
    private Process server;
    private BufferedReader serverOutput;
    private DeviceInitClient client;
    /**
     * Captured at construction, before setup replaces the default, so stopControlCenter can
     * restore it for other tests.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void startControlCenter() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed right away so the
        // stub can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File dir = Files.createTempDirectory("control-center").toFile();
        File cert = new File(dir, "cert.pem");
        File key = new File(dir, "key.pem");
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1",
                "-keyout", key.getPath(), "-out", cert.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "openssl.log")).start().waitFor());
        // An empty keystore loaded with only the stub's certificate makes the client trust that
        // server and no other.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(cert)) {
            trusted.setCertificateEntry("control-center", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = new ProcessBuilder(new File("stubs/control-center/control-center").getAbsolutePath(),
                String.valueOf(port), cert.getPath(), key.getPath(), "good-token").redirectErrorStream(false).start();
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Retries a plain TCP connect every 100 ms; after 10 seconds the assertion fails setup.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                assertTrue(System.currentTimeMillis() < deadline);
                Thread.sleep(100);
            }
        }
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(DeviceInitClient.PREFS, Context.MODE_PRIVATE).edit()
                .putString(DeviceInitClient.KEY_CONTROL_CENTER, "127.0.0.1:" + port).commit();
        client = new DeviceInitClient(app, null);
    }

    @After
    public void stopControlCenter() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.destroy();
    }

    @Test
    public void aGoodTokenStoresTheDeviceIdAndSendsItBackWithThePairingCode() throws Exception {
        // A token padded with spaces is still accepted.
        DeviceInitClient.InitResult first = client.initializeDevice(" good-token ");
        assertTrue(first.getMessage(), first.isSuccess());
        assertEquals(first.getDeviceId(), client.getStoredDeviceId());
        String code = new RemoteDebugController(RuntimeEnvironment.getApplication()).currentPairingCode();
        assertTrue(code.matches("\\d{6}"));
        // The stub's first line ends with the pairing code in brackets, which shows the client
        // sent the current six-digit code.
        assertTrue(serverOutput.readLine().endsWith("[" + code + "]"));
        // A second initialisation keeps the same device id, and the stub's next line shows the
        // client sent that id back.
        assertEquals(first.getDeviceId(), client.initializeDevice("good-token").getDeviceId());
        assertTrue(serverOutput.readLine().startsWith("device " + first.getDeviceId() + ": "));
    }

    @Test
    public void emptyAndRefusedTokensGiveErrors() {
        // A blank token is rejected with a local message before any request is made.
        assertEquals("中控码不能为空", client.initializeDevice(" ").getMessage());
        DeviceInitClient.InitResult refused = client.initializeDevice("bad-token");
        assertFalse(refused.isSuccess());
        assertEquals("invalid token", refused.getMessage());
        // A refused token passes the server's message through and leaves no stored device id.
        assertEquals("", client.getStoredDeviceId());
    }
}
