/*
 * Tests WirelessActivateActivity's key handling and its pairing and connect flows. Each test opens
 * the screen and waits until the key is ready. Pairing and connecting first discover a service
 * type through NsdManager, which the test answers by hand with the loopback address and a port of
 * its choosing. A local ServerSocket then plays the device side, and the status text, toasts and
 * the activity's prefs show how each flow ended.
 */
package com.android.perfmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.DeviceRule.idleUntil;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import perf.monitor.RootShell;

@RunWith(RobolectricTestRunner.class)
public class WirelessActivateTest {
    /**
     * Service types for pairing and connecting; each flow starts discovery for one of them.
     */
    private static final String PAIRING = "_adb-tls-pairing._tcp";
    private static final String CONNECT = "_adb-tls-connect._tcp";

    /**
     * Kept so a test can tear the activity down and reopen it.
     */
    private ActivityController<WirelessActivateActivity> controller;

    private WirelessActivateActivity open() throws Exception {
        controller = Robolectric.buildActivity(WirelessActivateActivity.class).setup();
        WirelessActivateActivity activity = controller.get();
        // Key creation finishes off the main thread, so open waits until the status shows the key
        // as ready.
        idleUntil(() -> status(activity).startsWith("✅ 密钥已就绪"));
        return activity;
    }

    /** Scope work runs on a worker: poll, letting its posted status reach the main looper. */
    private static String status(WirelessActivateActivity activity) {
        return activity.statusText.getText().toString();
    }

    private static void click(View view, String label) {
        // contentEquals compares the button text character by character, whatever CharSequence
        // type it is.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Walks the whole tree depth first and clicks every matching button, not just the
            // first.
            for (int i = 0; i < group.getChildCount(); i++) click(group.getChildAt(i), label);
        }
    }

    /** Plays the network: the search for type finds one service answering on port. */
    private static void answer(WirelessActivateActivity activity, String type, String name, int port) {
        NsdManager nsd = activity.getSystemService(NsdManager.class);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        // The activity's discovery listener must already be registered for this type, or get(0)
        // throws.
        Shadows.shadowOf(nsd).getDiscoveryListeners(type).get(0).onServiceFound(info);
        // Host and port are set only after onServiceFound, the way a resolve would fill them in.
        info.setHost(InetAddress.getLoopbackAddress());
        info.setPort(port);
        // Finding the service must have led the activity to call resolveService with this same
        // info.
        Shadows.shadowOf(nsd).getResolveListeners(info).get(0).onServiceResolved(info);
        // Once the service resolves, discovery for the type is expected to have stopped.
        assertNull(Shadows.shadowOf(nsd).getDiscoveryListeners(type));
    }

    @Test
    public void keyIsMadeOnceAndKept() throws Exception {
        WirelessActivateActivity activity = open();
        // The key is kept in the activity's adb prefs under adbkey.
        String stored = activity.getAdbPrefs().getString("adbkey", null);
        assertNotNull(stored);
        assertTrue(status(activity), status(activity).startsWith("✅ 密钥已就绪，尚未配对"));
        // Destroying and reopening the screen reuses the stored key rather than making a new one.
        controller.pause().stop().destroy();
        activity = open();
        assertEquals(stored, activity.getAdbPrefs().getString("adbkey", null));
    }

    @Test
    public void shortCodeIsRefused() throws Exception {
        WirelessActivateActivity activity = open();
        // Trimmed, " 12345 " has only five digits, one short.
        activity.pairingCodeInput.setText(" 12345 ");
        click(activity.getWindow().getDecorView(), "配对");
        assertEquals("请先填 6 位配对码", ShadowToast.getTextOfLatestToast());
        NsdManager nsd = activity.getSystemService(NsdManager.class);
        // A refused code never starts discovery.
        assertNull(Shadows.shadowOf(nsd).getDiscoveryListeners(PAIRING));
    }

    @Test
    public void pairsAndStartsThroughDiscoveredPorts() throws Exception {
        WirelessActivateActivity activity = open();
        // A replacement start script whose output the final status can show.
        try (FileWriter out = new FileWriter(RootShell.scriptFile(activity))) {
            out.write("echo starter ran\n");
        }
        // Port 0 picks any free port; the socket is bound to loopback with a backlog of 5.
        try (ServerSocket adbd = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept throws after 10 s instead of hanging the test when nothing connects.
            adbd.setSoTimeout(10000);
            activity.pairingCodeInput.setText("123456");
            click(activity.getWindow().getDecorView(), "配对");
            answer(activity, PAIRING, "adb-pair", adbd.getLocalPort());
            try (Socket peer = adbd.accept(); InputStream in = peer.getInputStream()) {
                // The first six bytes the activity sends are expected to be the pairing code in
                // UTF-8.
                assertEquals("123456", new String(in.readNBytes(6), "UTF-8"));
            }
            // Once the pairing work returns, the status shows success and paired_ok is stored as
            // true.
            idleUntil(() -> status(activity).startsWith("✅ 配对成功"));
            assertTrue(activity.getAdbPrefs().getBoolean("paired_ok", false));

            click(activity.getWindow().getDecorView(), "连接并启动内置服务");
            // The same listening socket also answers as the connect service.
            answer(activity, CONNECT, "adb-connect", adbd.getLocalPort());
            idleUntil(() -> status(activity).startsWith("✅ 已连接"));
            // The status ends with the start script's output, showing that the script ran after
            // the connection.
            assertTrue(status(activity).endsWith("starter ran"));
        }
    }

    @Test
    public void pairingOnRefusedPortReportsRefusal() throws Exception {
        WirelessActivateActivity activity = open();
        int port;
        // Binding and closing at once yields a port nothing listens on, so any connection to it is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        activity.pairingCodeInput.setText("654321");
        click(activity.getWindow().getDecorView(), "配对");
        answer(activity, PAIRING, "adb-refused", port);
        idleUntil(() -> status(activity).startsWith("❌ 配对失败："));
        // Compares the whole text, so the refusal must be reported specifically, not as a generic
        // failure.
        assertEquals("❌ 配对失败：连接被拒绝（端口已关闭，请确认无线调试已打开）", status(activity));
        // A failed pairing never writes paired_ok.
        assertFalse(activity.getAdbPrefs().contains("paired_ok"));
    }

    @Test
    public void discoveryWithoutAnswerTimesOut() throws Exception {
        WirelessActivateActivity activity = open();
        activity.pairingCodeInput.setText("123456");
        click(activity.getWindow().getDecorView(), "配对");
        // Discovery has started, and nothing has answered yet.
        assertEquals("正在发现配对服务…", status(activity));
        // Advances the main looper by exactly the timeout, so the timeout callback runs.
        ShadowLooper.idleMainLooper(WirelessActivateActivity.DISCOVERY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertEquals("未发现 " + PAIRING + " 服务。请确认无线调试已打开，且配对码对话框正开着", status(activity));
        NsdManager nsd = activity.getSystemService(NsdManager.class);
        // The timeout also stops discovery.
        assertNull(Shadows.shadowOf(nsd).getDiscoveryListeners(PAIRING));
    }

    @Test
    public void resetClearsPrefsAndMakesNewKey() throws Exception {
        WirelessActivateActivity activity = open();
        String oldKey = activity.getAdbPrefs().getString("adbkey", null);
        // Marks the screen as paired so the test can see the reset clear it.
        activity.getAdbPrefs().edit().putBoolean("paired_ok", true).apply();
        click(activity.getWindow().getDecorView(), "重置密钥");
        // Reset drops the in-memory key and paired_ok at once; the new key is made in the
        // background.
        assertNull(activity.adbKey);
        assertFalse(activity.getAdbPrefs().contains("paired_ok"));
        idleUntil(() -> status(activity).startsWith("✅ 密钥已就绪"));
        String newKey = activity.getAdbPrefs().getString("adbkey", null);
        assertNotNull(newKey);
        // The regenerated key must differ from the old one.
        assertNotEquals(oldKey, newKey);
    }
}
