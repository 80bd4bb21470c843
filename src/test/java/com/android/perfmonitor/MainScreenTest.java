/*
 * Exercises MainActivity's sampling screen and the capture machinery it shares, through static
 * state, with MonitorService: CaptureControl's state, listeners and counters, and the SampleStore
 * singleton. DeviceRule supplies canned dumpsys output, and Robolectric shadows supply battery,
 * memory and package data. Sampling advances by idling the main looper one second at a time, then
 * waiting for background work to post its result back. setUp and tearDown reset the static capture
 * state because it outlives each test.
 */
package com.android.perfmonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.DeviceRule.idleUntil;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.perfmonitor.service.MonitorService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.listeners.FrameStatsUpdater;
import app.perfmon.overlay.ChartUpdater;
import capture.CaptureControl;
import capture.SampleStore;
import perf.monitor.CpuSampler;
import perf.monitor.MetricsSnapshot;
import zennelio.chart.MetricSeries;
import zennelio.chart.PerfOverlayView;
import testing.DeviceRule;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final DeviceRule device = new DeviceRule();
    /**
     * Only the chart test creates it; tearDown destroys it only when a test has set it.
     */
    private ServiceController<MonitorService> service;

    /** Other tests' activities stay registered as capture listeners. */
    @Before
    public void setUp() {
        CaptureControl.listeners.clear();
        // Returns the shared state to 1, which captureStateMachine relies on as its starting
        // point.
        CaptureControl.stopCapture();
    }

    @After
    public void tearDown() {
        // Stopping after every test means no test inherits a running capture.
        CaptureControl.stopCapture();
        if (service != null) service.destroy();
    }


    /**
     * setup drives create, start and resume, so the layout and status exist when the activity is
     * returned.
     */
    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A loop round: MonitorTask after 1 s, SampleTask on the executor, FrameStatsUpdater. */
    private static void tick(MainActivity a, int round) throws InterruptedException {
        // Read before the looper advances, so the wait below can tell when this round's snapshot
        // has replaced it.
        MetricsSnapshot last = a.pendingState;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The one-second idle starts the round, but the sample is taken on the background executor
        // and posted back later, so the test polls instead of asserting at once.
        idleUntil(() -> a.pendingState != last);
        // Round n must have added exactly the nth store entry, and the activity must hold that
        // same object.
        assertSame(SampleStore.INSTANCE.snapshot().get(round - 1), a.pendingState);
    }

    @Test
    public void opensWithLayoutAndBackendStatus() {
        MainActivity a = open();
        // With no binder and no root allowed, the status names the SDK-only backend.
        assertTrue(a.statusText.getText().toString().contains("采集后端: 仅 SDK"));
    }

    @Test
    public void startRunsTheSamplingLoop() throws Exception {
        // 500 mA drawn at 4000 mV, 31.5 °C; 1 of 4 GB free.
        Application app = RuntimeEnvironment.getApplication();
        // BATTERY_PROPERTY_CURRENT_NOW is in microamps and negative while discharging, so -500000
        // µA reads as a 500 mA draw.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500_000);
        // Voltage is in millivolts and temperature in tenths of a degree, so 315 gives 31.5 °C.
        // Power then works out as 500 mA × 4000 mV / 1000 = 2000 mW.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB available, so used memory is 4096 − 1024 = 3072 MB.
        mem.totalMem = 4L << 30;
        mem.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        // Canned layer list naming one layer of x.game's main activity.
        device.dumpsys("SurfaceFlinger_--list", "x.game/x.game.Main#0\n");
        MainActivity a = open();
        // With root allowed the sampler is expected to use shell type 3, which is checked right
        // after start.
        a.allowRootSwitch.setChecked(true);
        a.targetPackageInput.setText("x.game");
        a.startButton.performClick();
        assertEquals(3, a.sampler.shellType);
        assertEquals("x.game", a.collector.packageName);

        // Round 1: no frames yet: no FPS point, no frame times (average NaN).
        tick(a, 1);
        // Round 1 has no frame data yet, but every section header and the computed power line must
        // already be printed.
        String info = a.infoText.getText().toString();
        for (String line : new String[]{"== 帧 ==", "== 功耗/电池 (SDK) ==", "功耗: 2000 mW", "== 内存 (SDK) ==",
                "== CPU", "== GPU / DDR"}) {
            assertTrue(line, info.contains(line));
        }
        // No FPS point is added without frames, while the power chart gains one point per round.
        assertArrayEquals(new int[]{0, 1}, new int[]{a.fpsChart.count, a.powerChart.count});
        MetricsSnapshot s = a.pendingState;
        // The tolerance of 1e-9 demands the exact figures derived from the shadows above.
        assertArrayEquals(new double[]{500, 4000, 2000, 31.5, 3072, 4096},
                new double[]{s.currentMa, s.voltageMv, s.powerMw, s.batteryTempC, s.usedMemMb, s.totalMemMb}, 1e-9);
        // With no frame times the average is NaN, not 0.
        assertTrue(Double.isNaN(s.averageValue));

        // Round 2: frames 10, 20, 30 and 60 ms apart.
        device.dumpsys("SurfaceFlinger_--latency_x.game_x.game.Main_0",
                "16666666\n1 1000000000 1\n1 1010000000 1\n1 1030000000 1\n1 1060000000 1\n1 1120000000 1\n");
        // Timestamps are in nanoseconds: 1000, 1010, 1030, 1060 and 1120 ms give intervals of 10,
        // 20, 30 and 60 ms.
        tick(a, 2);
        s = a.pendingState;
        // Four frames over 120 ms give 4 / 0.12 ≈ 33.3 FPS. The mean interval is 120 / 4 = 30 ms,
        // and the median of 10, 20, 30 and 60 is (20 + 30) / 2 = 25 ms. The tolerance of 0.05
        // covers the rounding of 33.3.
        assertArrayEquals(new double[]{1, 2, 33.3, 30, 25},
                new double[]{a.fpsChart.count, a.powerChart.count, a.fpsChart.points[0], s.averageValue, s.medianValue}, 0.05);

        // The same snapshot applied again adds no point.
        new FrameStatsUpdater(a, 3, s, 0).run();
        // Still 2: the updater is expected to skip a snapshot it has already charted.
        assertEquals(2, a.powerChart.count);
    }

    /** Start, pause, stop enabled, and the pause label. */
    private static String buttons(MainActivity a) {
        return a.startButton.isEnabled() + " " + a.pauseButton.isEnabled() + " " + a.stopButton.isEnabled() + " "
                + a.pauseButton.getText();
    }

    @Test
    public void pauseResumeStopSetTheButtons() throws Exception {
        MainActivity a = open();
        a.startButton.performClick();
        a.pauseButton.performClick();
        // After one pause click, start stays disabled, pause and stop stay enabled, and the pause
        // label turns to 继续. The second click turns the label back.
        assertEquals("false true true 继续", buttons(a));
        a.pauseButton.performClick();
        assertEquals("false true true 暂停", buttons(a));

        // A change made elsewhere arrives through ContextHolder 0 -> MainTask 1.
        CaptureControl.pauseCapture();
        // The pause came from CaptureControl rather than the button, so the buttons change only
        // once the main looper runs the posted listener work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false true true 继续", buttons(a));
        // A paused tick samples nothing; the loop goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits for an empty task on the same executor before the samples are counted.
        a.backgroundExecutor.submit(() -> { }).get();
        // No samples while paused, yet sampling stays true: pausing skips the work without ending
        // the loop.
        assertEquals(0, SampleStore.INSTANCE.samples.size());
        assertTrue(a.sampling);

        a.stopButton.performClick();
        // Stop re-enables start, disables the other two buttons and leaves the label at 暂停 for the
        // next run.
        assertEquals("true false false 暂停", buttons(a));
    }

    @Test
    public void leavingTheScreenWhileSamplingKeepsTheCapture() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().startButton.performClick();
        // The activity is torn down while the capture is running.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two idle seconds later the shared state is still 2, so destroying the screen did not
        // stop the capture.
        assertEquals(2, CaptureControl.state);
        // A freshly opened activity picks up the running capture and reports sampling.
        assertTrue(open().sampling);
    }

    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        // Reads the adapter's current rows, so the result reflects whatever filter the search box
        // applied last.
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
        return rows;
    }

    @Test
    public void pickingAnAppLocksTheTarget() {
        MainActivity a = open();
        // Two activities of one package, one of another, this app's.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Each entry is a label, a package and an activity name; the last entry is this app
        // itself.
        for (String[] app : new String[][]{{"Chess", "x.board", "A"}, {"Chess", "x.board", "B"},
                {"alpha", "org.notes", "C"}, {"Me", a.getPackageName(), "D"}}) {
            ResolveInfo r = new ResolveInfo();
            r.activityInfo = new ActivityInfo();
            r.activityInfo.packageName = app[1];
            r.activityInfo.name = app[2];
            r.nonLocalizedLabel = app[0];
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(launcher, r);
        }
        // Sampling runs first; the final checks read the collector's package as well as the text
        // field.
        a.startButton.performClick();
        a.targetPackageInput.performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The casts assume the dialog's view holds the search field as its first child and the
        // list as its second.
        LinearLayout lay = (LinearLayout) shadowOf(dlg).getView();
        EditText search = (EditText) lay.getChildAt(0);
        ListView list = (ListView) lay.getChildAt(1);
        // One row per package, with this app left out, sorted by label ignoring case so alpha
        // precedes Chess. Each row is the label and the package on two lines.
        assertEquals(List.of("alpha\norg.notes", "Chess\nx.board"), rows(list));
        // Labels match regardless of case.
        search.setText("CHESS");
        assertEquals(List.of("Chess\nx.board"), rows(list));
        // Package names match by substring.
        search.setText("org.no");
        assertEquals(List.of("alpha\norg.notes"), rows(list));

        // Row 0 of the filtered list, which is org.notes.
        list.performItemClick(null, 0, 0);
        assertEquals("org.notes", a.targetPackageInput.getText().toString());
        // Picking an app turns off following the foreground app, points the collector at the pick
        // and closes the dialog.
        assertFalse(a.followForegroundSwitch.isChecked());
        assertEquals("org.notes", a.collector.packageName);
        assertEquals("\u5df2\u9501\u5b9a: org.notes", ShadowToast.getTextOfLatestToast());
        assertFalse(dlg.isShowing());
    }

    @Test
    public void captureStateMachine() {
        // A one-element array lets the lambda count calls, since locals captured by a lambda must
        // be effectively final.
        int[] runs = {0};
        CaptureControl.listeners.add(() -> runs[0]++);
        SampleStore store = SampleStore.INSTANCE;
        // Data added while stopped, so the test can show that start clears it.
        store.add(new MetricsSnapshot());
        store.append(new double[]{16.7});
        // From state 1, pause and resume are no-ops and fire no listener.
        CaptureControl.pauseCapture();
        CaptureControl.resumeCapture();
        assertEquals(1, CaptureControl.state);
        int version = CaptureControl.dataVersion, session = CaptureControl.sessionId;
        // Start raises dataVersion and sessionId by one and empties both the samples and the value
        // list; the resume that follows changes nothing while running.
        CaptureControl.startCapture();
        CaptureControl.resumeCapture();
        assertArrayEquals(new int[]{2, version + 1, session + 1, 0, 0}, new int[]{CaptureControl.state,
                CaptureControl.dataVersion, CaptureControl.sessionId, store.samples.size(), store.values().length});
        // Pause moves the state from 2 to 3, and resume moves it back.
        CaptureControl.pauseCapture();
        assertEquals(3, CaptureControl.state);
        CaptureControl.resumeCapture();
        // The only sample at the end, since start cleared the earlier one.
        store.add(new MetricsSnapshot());
        CaptureControl.stopCapture();
        // Listeners ran on the 4 changes only; stop keeps the data.
        assertArrayEquals(new int[]{1, 4, 1}, new int[]{CaptureControl.state, runs[0], store.samples.size()});
    }

    /**
     * Feeds the service's overlay one snapshot carrying only a power value; every other metric
     * keeps its default.
     */
    private static void chart(MonitorService s, double power) {
        MetricsSnapshot m = new MetricsSnapshot();
        m.powerMw = power;
        new ChartUpdater(s, new String[0], new String[0], m, 0).run();
    }

    @Test
    public void chartSeriesWrapKeepGapsAndResetPerSession() {
        // Kept in the field so tearDown destroys the service.
        MonitorService c = (service = Robolectric.buildService(MonitorService.class).create()).get();
        PerfOverlayView v = c.overlayView;
        MetricSeries p = v.powerSeries;
        // 81 rounds into a series that holds 80, so round 81 wraps to slot 0; round 40 is a NaN
        // gap.
        for (int i = 1; i <= 81; i++) chart(c, i == 40 ? Double.NaN : i);
        // The cursor is 1 after 81 values have gone into 80 slots, and the CPU series advances in
        // step even without CPU figures.
        assertArrayEquals(new int[]{80, 1, 80}, new int[]{p.sampleCount, p.cursor, v.cpuSeries.sampleCount});
        // Slot 0 holds 81 after being overwritten, slot 1 still holds 2, slot 39 holds round 40's
        // NaN, and the max is 81 because the NaN is ignored.
        assertArrayEquals(new float[]{81, 2, Float.NaN, 81}, new float[]{p.history.get(0)[0], p.history.get(0)[1],
                p.history.get(0)[39], p.maxValue}, 0f);
        assertFalse(v.cpuSeries.hasData); // no CPU figures: gaps

        // A new session resets the series: the count becomes 1, the max 5, and slot 1 is cleared
        // to NaN instead of keeping the old 2.
        CaptureControl.startCapture();
        chart(c, 5);
        assertArrayEquals(new float[]{1, 5, Float.NaN}, new float[]{p.sampleCount, p.maxValue, p.history.get(0)[1]}, 0f);
    }

    @Test
    public void cpuSamplerLoadsComeFromProcStatDeltas() throws Exception {
        // Takes the leading number and drops the trailing unit, so "12.5%" gives 12.5.
        assertEquals(12.5, CpuSampler.parseLeadingNumber("12.5%"), 0);
        // "1.2.3" is not taken as a number, so the first valid one, 4, is used.
        assertEquals(4, CpuSampler.parseLeadingNumber("1.2.3 4 MHz"), 0);

        // Counts the per-core lines of the host's /proc/stat, so this test needs a Linux host; the
        // expected core count comes from the same file.
        long cpus = Files.lines(new File("/proc/stat").toPath()).filter(l -> l.matches("cpu\\d+ .*")).count();
        CpuSampler sampler = new CpuSampler(1);
        MetricsSnapshot first = new MetricsSnapshot();
        sampler.sample(first);
        // The first sample has no earlier reading to diff against, so per-core loads are null and
        // the total is NaN.
        assertNull(first.coreLoads);
        assertTrue(Double.isNaN(first.totalLoad));
        // The pause lets the counters advance, so the second delta covers some time.
        Thread.sleep(300);
        MetricsSnapshot second = new MetricsSnapshot();
        sampler.sample(second);
        // One load per cpuN line, each a percentage from 0 to 100.
        assertEquals(cpus, second.coreLoads.length);
        for (double load : second.coreLoads) assertTrue(load >= 0 && load <= 100);
        assertTrue(second.totalLoad >= 0 && second.totalLoad <= 100);
    }
}
