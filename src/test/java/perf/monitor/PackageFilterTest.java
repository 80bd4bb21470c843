/*
 * Tests the frame metrics from PackageFilter.collect, which reads the layer list and the target
 * layer's latency dump through dumpsys. Each test writes that output with DeviceRule, appending
 * frame rows to one buffer whose timestamp t keeps rising across frames() calls. The tests check
 * how many frame intervals a collect adds to samples, and the fps, jank and smoothness figures
 * derived from them. Repeated collects and target changes show that frames already counted are
 * skipped until the target changes.
 */
package perf.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

import testing.DeviceRule;

/** PackageFilter through root (stubs/bin/su) and prepared stubs/bin/dumpsys output. */
public class PackageFilterTest {
    static final String PKG = "com.test.fps";
    static final String PKG2 = "com.test.fps2";
    /**
     * Of the package's several layers in list(), this SurfaceView layer is the one whose latency
     * output the tests supply.
     */
    static final String LAYER = "SurfaceView[com.test.fps/com.test.fps.GameActivity](BLAST)#12";
    static final String LAYER2 = "com.test.fps2/com.test.fps2.Main#30";
    /**
     * One 60 Hz frame period in nanoseconds, about 16.667 ms.
     */
    static final long FRAME = 16_666_667L;
    static final long MS = 1_000_000L;

    @Rule
    public final DeviceRule device = new DeviceRule();
    private final StringBuilder rows = new StringBuilder();
    /**
     * Starts well above zero so that row times stay positive after 3 ms is subtracted.
     */
    private long t = 5_000_000_000L;


    private void list() throws IOException {
        device.dumpsys("SurfaceFlinger --list", "Task=5#20\n"
                + "ActivityRecord{1a u0 com.test.fps/.GameActivity t5}#21\n"
                + "com.test.fps/com.test.fps.GameActivity#22\n"
                + "SurfaceView[com.test.fps/com.test.fps.GameActivity]#23\n"
                + LAYER + "\n"
                + "Background for SurfaceView[com.test.fps/com.test.fps.GameActivity]#25\n"
                + LAYER2 + "\n");
    }

    /** Appends count frames, each stepNs after the previous one. */
    private void frames(int count, long stepNs) {
        for (int i = 0; i < count; i++) {
            t += stepNs;
            // A row holds three tab-separated timestamps, with the frame's time t in the middle
            // and the other two a few milliseconds before it. stepNs sets the spacing between
            // frames.
            rows.append(t - 3 * MS).append('\t').append(t).append('\t').append(t - MS).append('\n');
        }
    }

    private void latency(String layer) throws IOException {
        // The first line of the latency output is the refresh period, and the rows follow it.
        device.dumpsys("SurfaceFlinger --latency " + layer, FRAME + "\n" + rows);
    }

    private MetricsSnapshot collect(PackageFilter filter) {
        MetricsSnapshot s = new MetricsSnapshot();
        filter.collect(s);
        return s;
    }

    @Test
    public void steady60HzCountsEachFrameOnceAndSkipsUnusedRows() throws IOException {
        list();
        // A zero row, and after the frames a row with Long.MAX_VALUE in the middle column, carry
        // no frame time and are skipped.
        rows.append("0\t0\t0\n");
        frames(61, FRAME);
        rows.append(t + FRAME).append('\t').append(Long.MAX_VALUE).append('\t').append(t).append('\n');
        latency(LAYER);
        PackageFilter filter = new PackageFilter(3);
        filter.setTargetPackage(PKG);

        MetricsSnapshot s = collect(filter);
        // 61 frames give 60 intervals of 16.667 ms. That means 60 fps, no jank, full smoothness,
        // and zero jitter since every interval is equal.
        assertEquals(60, filter.samples.length);
        assertEquals(60, s.fps, 1e-3);
        assertEquals(16.667, s.frameTimeMs, 1e-3);
        assertEquals(0, s.jankCount);
        assertEquals(0, s.bigJankCount);
        assertEquals(100, s.smoothness, 1e-9);
        assertEquals(60, s.onePercentLow, 1e-3);
        assertEquals(60, s.p1, 1e-3);
        assertEquals(0, s.jitter, 1e-3);

        // The history still holds last round's frames; only the 30 new ones count.
        rows.append("0\t0\t0\n");
        frames(30, FRAME);
        rows.append("0\t").append(Long.MAX_VALUE).append("\t0\n");
        latency(LAYER);
        s = collect(filter);
        assertEquals(30, filter.samples.length);
        assertEquals(60, s.fps, 1e-3);

        // Reading the same dump again adds no frames, so samples is empty and fps is NaN rather
        // than zero.
        s = collect(filter);
        assertEquals(0, filter.samples.length);
        assertTrue(Double.isNaN(s.fps));
    }

    @Test
    public void stallsCountAsJankOnlyAgainstThePreviousThreeFrames() throws IOException {
        list();
        // The first frame has no interval, so this builds 20 + 1 + 20 + 1 + 3 + 20 = 65 intervals.
        frames(21, FRAME);
        frames(1, 100 * MS);  // jank
        frames(20, FRAME);
        frames(1, 150 * MS);  // jank and big jank
        frames(3, 90 * MS);   // over 83.3 ms but not twice the previous three
        frames(20, FRAME);
        latency(LAYER);
        PackageFilter filter = new PackageFilter(3);
        filter.setTargetPackage(PKG);

        MetricsSnapshot s = collect(filter);
        assertEquals(65, filter.samples.length);
        // The 100 ms stall is one jank, and the 150 ms stall is both a jank and a big jank. Each
        // 90 ms frame has the 150 ms one among its previous three, so none reaches twice their
        // average.
        assertEquals(2, s.jankCount);
        assertEquals(1, s.bigJankCount);
        // 60 of the 65 intervals are steady, so smoothness is 60 × 100 / 65 ≈ 92.3.
        assertEquals(60 * 100.0 / 65, s.smoothness, 1e-9);
        // Both low figures equal 1000 / 150 ≈ 6.67 fps, the rate of the slowest interval.
        assertEquals(1000.0 / 150, s.onePercentLow, 1e-6);
        assertEquals(1000.0 / 150, s.p1, 1e-6);
        assertTrue(s.jitter > 20);
    }

    @Test
    public void noLayerLeavesNaNAndAChangedTargetStartsAfresh() throws IOException {
        list();
        frames(11, FRAME);
        latency(LAYER);
        // Only the buffer is reset, not t, so LAYER2 gets six later frames and five intervals.
        rows.setLength(0);
        frames(6, FRAME);
        latency(LAYER2);

        PackageFilter filter = new PackageFilter(3);
        // No layer belongs to this package, so fps stays NaN and nothing is sampled.
        filter.setTargetPackage("com.test.fps.none");
        MetricsSnapshot s = collect(filter);
        assertTrue(Double.isNaN(s.fps));
        assertEquals(0, filter.samples.length);
        // With 1 as its argument, the filter gives NaN even though the layer's output exists.
        PackageFilter sdkOnly = new PackageFilter(1);
        sdkOnly.setTargetPackage(PKG);
        assertTrue(Double.isNaN(collect(sdkOnly).fps));

        filter.setTargetPackage(PKG);
        collect(filter);
        // 11 frames give 10 intervals. Setting the same package again keeps the history, so the
        // next collect adds none.
        assertEquals(10, filter.samples.length);
        filter.setTargetPackage(PKG);
        collect(filter);
        assertEquals(0, filter.samples.length);
        filter.setTargetPackage(PKG2);
        collect(filter);
        assertEquals(5, filter.samples.length);
        // Switching away and back clears the history, so all ten of PKG's intervals count again at
        // 60 fps.
        filter.setTargetPackage(PKG);
        s = collect(filter);
        assertEquals(10, filter.samples.length);
        assertEquals(60, s.fps, 1e-3);
    }
}
