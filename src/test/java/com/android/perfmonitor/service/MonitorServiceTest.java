/*
 * Robolectric tests that start MonitorService through intents, then check its overlay window, its
 * refresh rounds, its overlay buttons and its trace backend. Capture state, listeners and the
 * sample store are static and outlive a test. For that reason setUp empties the listener set, and
 * tearDown destroys every service started here and stops capture. Buttons are pressed by drawing
 * the overlay once so their bounds exist, then sending a down and an up touch at a button's
 * center. The DeviceRule writes the dumpsys text the service reads during a round.
 */
package com.android.perfmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.DeviceRule.idleUntil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.perfmonitor.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import capture.CaptureControl;
import capture.SampleStore;
import zennelio.chart.ActionButton;
import zennelio.chart.PerfOverlayView;
import testing.DeviceRule;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    /**
     * The package sent as target_pkg. With follow_foreground on, the refresh test expects the
     * resumed app com.example.other as target instead.
     */
    private static final String PKG = "com.example.game";
    /**
     * Every controller that start() created. tearDown destroys them, so a test that destroys one
     * itself first removes it from this list to avoid a second destroy.
     */
    private final List<ServiceController<MonitorService>> running = new ArrayList<>();
    @Rule
    public final DeviceRule device = new DeviceRule();

    /** Activities other tests opened stay registered as capture listeners; these start without. */
    @Before
    public void setUp() {
        CaptureControl.listeners.clear();
    }

    @After
    public void tearDown() {
        // Destroying runs onDestroy, which the first test shows clears serviceRunning, removes the
        // overlay view and unregisters the listener, so none of it reaches the next test.
        for (ServiceController<MonitorService> c : running) c.destroy();
        CaptureControl.stopCapture();
    }


    /**
     * With allow_root false the backend is 1 in the trace test, and true moves it off 1.
     * follow_foreground decides whether the resumed app replaces target_pkg as the target.
     */
    private static Intent intent(boolean root, boolean follow) {
        return new Intent(RuntimeEnvironment.getApplication(), MonitorService.class)
                .putExtra("allow_root", root).putExtra("follow_foreground", follow).putExtra("target_pkg", PKG);
    }

    private ServiceController<MonitorService> start(Intent i) {
        // create() runs onCreate, and startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1, the order the system uses. The trace test later sends start id 2 to the same
        // service.
        ServiceController<MonitorService> c = Robolectric.buildService(MonitorService.class, i).create().startCommand(0, 1);
        running.add(c);
        return c;
    }

    private static List<View> views(MonitorService s) {
        // Robolectric's window manager shadow records added views, so attaching and detaching the
        // overlay show up as membership in this list.
        return ((ShadowWindowManagerImpl) Shadow.extract(s.windowManager)).getViews();
    }

    /** Draws the overlay once (which lays out its buttons), then taps the button with this action. */
    private static void tap(MonitorService s, String action) {
        PerfOverlayView v = s.overlayView;
        // A measure spec of 0 is UNSPECIFIED with size 0, so the view picks its own size. Layout
        // has to come first because Bitmap.createBitmap throws on a zero width or height.
        v.measure(0, 0);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        for (ActionButton b : v.actionButtons) {
            if (b.action.equals(action)) {
                // The center of a button's bounds always lies inside them, so the down and up pair
                // lands on that button whatever size the overlay takes.
                float x = b.bounds.centerX(), y = b.bounds.centerY();
                v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // A missing action fails the test here instead of silently tapping nothing.
        throw new AssertionError("no button " + action);
    }


    @Test
    public void overlayToggleStartsAndStopsService() {
        // Makes Settings.canDrawOverlays report true, so the toggle goes on to start the service.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.followForegroundSwitch.setChecked(false);
        a.targetPackageInput.setText(PKG);
        a.overlayButton.performClick();
        // Robolectric only records the started intent, so the test runs the service itself from
        // that same intent.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MonitorService.class.getName(), i.getComponent().getClassName());
        assertEquals(PKG, i.getStringExtra("target_pkg"));

        ServiceController<MonitorService> c = start(i);
        MonitorService s = c.get();
        assertTrue(MonitorService.serviceRunning);
        assertTrue(views(s).contains(s.overlayView));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, s.overlayParams.type);
        assertTrue(CaptureControl.listeners.contains(s.stateListener));

        // A second click toggles the overlay off and stops the service. Robolectric again only
        // records the stop, so the controller is destroyed by hand.
        a.overlayButton.performClick();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MonitorService.class.getName(), stop.getComponent().getClassName());
        running.remove(c);
        c.destroy();
        assertFalse(MonitorService.serviceRunning);
        assertFalse(views(s).contains(s.overlayView));
        assertFalse(CaptureControl.listeners.contains(s.stateListener));
    }

    @Test
    public void refreshRoundsFillSeriesAndInfoLines() throws Exception {
        // The foreground app and its layer's frames (20 ms apart) as the stand-in dumpsys prints
        // them; CPU figures come from this machine.
        device.dumpsys("activity_activities", "  mResumedActivity: ActivityRecord{1a2b u0 com.example.other/.Main t7}\n");
        // DeviceRule turns spaces, slashes and # into underscores. These names are therefore the
        // files for "activity activities", "SurfaceFlinger --list" and the latency call on layer
        // com.example.other/com.example.other.Main#0.
        device.dumpsys("SurfaceFlinger_--list", "com.example.other/com.example.other.Main#0\n");
        StringBuilder frames = new StringBuilder("16666666\n");
        // Five frames 20 ms apart give four 20 ms intervals, which is 1000 / 20 = 50 fps, the
        // value checked below.
        for (int i = 0; i < 5; i++) frames.append("1 ").append(1_000_000_000L + i * 20_000_000L).append(" 1\n");
        device.dumpsys("SurfaceFlinger_--latency_com.example.other_com.example.other.Main_0", frames.toString());
        // Capture is started before the service so that its rounds are kept in SampleStore.
        CaptureControl.startCapture();
        MonitorService s = start(intent(true, true)).get();
        PerfOverlayView v = s.overlayView;
        for (int round = 1; round <= 3; round++) {
            final int n = round;
            // runToNextTask runs only the next main-looper task, one refresh round. idleUntil then
            // waits for that round's background work to deliver sample n, so exactly three rounds
            // run.
            shadowOf(Looper.getMainLooper()).runToNextTask();
            idleUntil(() -> v.fpsSeries.sampleCount >= n);
        }
        assertEquals(3, SampleStore.INSTANCE.snapshot().size());
        assertEquals(4, SampleStore.INSTANCE.values().length);
        assertEquals(50f, v.fpsHistory.peekLast(), 0.01f);
        assertEquals(SampleStore.INSTANCE.samples.get(2), SampleStore.INSTANCE.latest);
        assertTrue(v.cpuCoreSeries.hasData);
        assertTrue(Arrays.asList(v.infoLines).contains("目标: com.example.other"));
        // infoLines opens with a "──" header line, and the compact form puts the followed package
        // in that header.
        assertTrue(v.infoLines[0].startsWith("──"));
        assertEquals("── com.example.other", v.infoLinesCompact[0]);
    }

    @Test
    public void overlayButtonsChangeCaptureState() {
        MonitorService s = start(intent(false, false)).get();
        // From the state that tearDown and the service start leave, primary gives 2, then 3, then
        // 2 again. Restart adds one to sessionId and stays at 2, and stop gives 1.
        tap(s, "primary");
        assertEquals(2, CaptureControl.state);
        tap(s, "primary");
        assertEquals(3, CaptureControl.state);
        tap(s, "primary");
        assertEquals(2, CaptureControl.state);
        int session = CaptureControl.sessionId;
        tap(s, "restart");
        assertEquals(session + 1, CaptureControl.sessionId);
        assertEquals(2, CaptureControl.state);
        tap(s, "stop");
        assertEquals(1, CaptureControl.state);
        int alpha = s.overlayView.alphaLevel;
        tap(s, "alpha");
        // alphaLevel cycles through 0 to 3, wrapping 3 to 0, and is saved in the "overlay"
        // preferences. The -1 default makes a missing key fail the check.
        assertEquals((alpha + 1) % 4, s.overlayView.alphaLevel);
        assertEquals((alpha + 1) % 4, s.getSharedPreferences("overlay", 0).getInt("alpha_level", -1));
    }

    @Test
    public void traceFailsOnSdkAndReportsPerfettoFailureOnShell() throws Exception {
        ServiceController<MonitorService> c = start(intent(false, false));
        MonitorService s = c.get();
        // With allow_root false the backend is 1, where the trace button only shows a toast and
        // never starts recording.
        assertEquals(1, s.backendType);
        tap(s, "trace");
        assertEquals("需要 Shizuku 或 Root 才能抓 trace", ShadowToast.getTextOfLatestToast());
        assertFalse(s.recording);

        // A start while running switches to the shell backend.
        c.withIntent(intent(true, false)).startCommand(0, 2);
        assertNotEquals(1, s.backendType);
        tap(s, "trace");
        assertTrue(s.recording);
        // The label reads "REC 10" while recording and returns to "TRACE" once recording ends.
        assertEquals("REC 10", s.overlayView.traceLabel);
        idleUntil(() -> !s.recording);
        assertEquals("TRACE", s.overlayView.traceLabel);
        String msg = ShadowToast.getTextOfLatestToast();
        // Exit status 127 is the shell's "command not found". The machine running these tests has
        // no /system/bin/perfetto, so the shell backend reports that failure in a toast.
        assertTrue(msg, msg.contains("/system/bin/perfetto") && msg.contains("EXIT=127"));
    }
}
