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

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class DeviceInitClientTest {
    private Process server;
    private BufferedReader serverOutput;
    private DeviceInitClient client;

    @Before
    public void startControlCenter() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(new File("stubs/control-center/control-center").getAbsolutePath(),
                String.valueOf(port), "good-token").redirectErrorStream(false).start();
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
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
        server.destroy();
    }

    @Test
    public void aGoodTokenStoresTheDeviceIdAndSendsItBackWithThePairingCode() throws Exception {
        DeviceInitClient.InitResult first = client.initializeDevice(" good-token ");
        assertTrue(first.getMessage(), first.isSuccess());
        assertEquals(first.getDeviceId(), client.getStoredDeviceId());
        String code = new RemoteDebugController(RuntimeEnvironment.getApplication()).currentPairingCode();
        assertTrue(code.matches("\\d{6}"));
        assertTrue(serverOutput.readLine().endsWith("[" + code + "]"));
        assertEquals(first.getDeviceId(), client.initializeDevice("good-token").getDeviceId());
        assertTrue(serverOutput.readLine().startsWith("device " + first.getDeviceId() + ": "));
    }

    @Test
    public void emptyAndRefusedTokensGiveErrors() {
        assertEquals("中控码不能为空", client.initializeDevice(" ").getMessage());
        DeviceInitClient.InitResult refused = client.initializeDevice("bad-token");
        assertFalse(refused.isSuccess());
        assertEquals("invalid token", refused.getMessage());
        assertEquals("", client.getStoredDeviceId());
    }
}
