package perf.monitor;

import java.util.ArrayList;
import java.util.Arrays;

/** Frame statistics of one target package, read from its SurfaceFlinger layer.
 *
 * Each round reads the layer's recent present times and keeps only the frames
 * newer than the last round's, so no frame is counted twice. */
public final class PackageFilter {
    /** Timestamp SurfaceFlinger writes for a frame whose fence has not signalled yet. */
    private static final long PENDING = Long.MAX_VALUE;
    /** Frame intervals kept for the jitter figure. */
    private static final int WINDOW = 60;

    private final int privilege;
    public String packageName;
    /** This round's frame intervals in ms; empty when there were none. */
    public double[] samples = new double[0];
    /** The target's layer, found once and dropped when it stops answering. */
    private String layer;
    /** Actual present time (ns) of the newest frame already counted. */
    private long lastFrameNs;
    /** Rolling window of the last intervals (ms), across rounds. */
    private final double[] window = new double[WINDOW];
    private int windowCount;
    private int windowNext;

    public PackageFilter(final int privilege) {
        this.privilege = privilege;
    }

    /** A changed target starts afresh: its layer, last frame and window are forgotten. */
    public final void setTargetPackage(final String pkg) {
        if (pkg == null ? packageName == null : pkg.equals(packageName)) {
            return;
        }
        packageName = pkg;
        layer = null;
        lastFrameNs = 0;
        windowCount = 0;
        windowNext = 0;
    }

    /** The target's layer from `dumpsys SurfaceFlinger --list`: the last SurfaceView layer
     * naming the package, else the last layer naming it (containers come before the layers
     * that hold the buffers). Null when there is none. */
    private String findLayer(final String pkg) {
        final String out = RootShell.run(privilege, "dumpsys SurfaceFlinger --list");
        if (out == null) {
            return null;
        }
        final String key = pkg + "/";
        String surfaceView = null;
        String any = null;
        for (final String line : out.split("\n")) {
            final String name = line.trim();
            if (!name.contains(key)) {
                continue;
            }
            any = name;
            if (name.startsWith("SurfaceView")) {
                surfaceView = name;
            }
        }
        return surfaceView != null ? surfaceView : any;
    }

    /** Fills the snapshot's frame fields from the frames presented since the last round.
     * Without a target, a backend able to run dumpsys, or a rendering layer, fps stays NaN. */
    public final void collect(final MetricsSnapshot snapshot) {
        samples = new double[0];
        final String pkg = packageName;
        if (privilege == 1 || pkg == null || pkg.isEmpty()) {
            return;
        }
        String name = layer;
        if (name == null) {
            name = findLayer(pkg);
            if (name == null) {
                return;
            }
        }
        final String out = RootShell.run(privilege, "dumpsys SurfaceFlinger --latency '" + name + "'");
        /* first line: refresh period (ns); then desired / actual / ready present times */
        long periodNs = 0;
        final ArrayList frames = new ArrayList(); /* Long actual present times */
        if (out != null) {
            final String[] lines = out.trim().split("\n");
            try {
                periodNs = Long.parseLong(lines[0].trim());
            } catch (NumberFormatException ignored) {
            }
            for (int i = 1; i < lines.length; i++) {
                final String[] cols = lines[i].trim().split("\\s+");
                if (cols.length < 3) {
                    continue;
                }
                final long actual;
                try {
                    actual = Long.parseLong(cols[1]);
                } catch (NumberFormatException ignored) {
                    continue;
                }
                // Rows not yet used (0) and frames still pending are no frames.
                if (actual == 0 || actual == PENDING) {
                    continue;
                }
                frames.add(Long.valueOf(actual));
            }
        }
        // The target was changed while this round ran; the new one starts next round.
        if (!pkg.equals(packageName)) {
            return;
        }
        // A layer that has gone answers with no frames; it is looked up again next round.
        if (periodNs <= 0 || frames.isEmpty()) {
            layer = null;
            return;
        }
        layer = name;
        /* intervals ending in a frame newer than last round's; the previous frame may be an
         * old one still in the history, so an interval across two rounds is counted once */
        final double[] intervals = new double[frames.size()];
        int n = 0;
        long prev = 0;
        long newest = lastFrameNs;
        for (int i = 0; i < frames.size(); i++) {
            final long t = ((Long) frames.get(i)).longValue();
            if (t > lastFrameNs && prev > 0 && t > prev) {
                intervals[n++] = (t - prev) / 1e6;
            }
            if (t > newest) {
                newest = t;
            }
            prev = t;
        }
        lastFrameNs = newest;
        if (n == 0) {
            return;
        }
        final double[] times = Arrays.copyOf(intervals, n);
        samples = times;

        final double periodMs = periodNs / 1e6;
        double sum = 0;
        int smooth = 0;
        int jank = 0;
        int bigJank = 0;
        for (final double ms : times) {
            sum += ms;
            if (ms <= periodMs * 1.5) {
                smooth++;
            }
            /* jank: more than twice the mean of the previous three intervals and over
             * 83.3 ms (big jank: over 125 ms); the previous ones may be last round's */
            if (windowCount >= 3) {
                double prevSum = 0;
                for (int k = 1; k <= 3; k++) {
                    prevSum += window[(windowNext - k + WINDOW) % WINDOW];
                }
                final double limit = 2 * prevSum / 3;
                if (ms > limit && ms > 83.3) {
                    jank++;
                }
                if (ms > limit && ms > 125) {
                    bigJank++;
                }
            }
            window[windowNext] = ms;
            windowNext = (windowNext + 1) % WINDOW;
            if (windowCount < WINDOW) {
                windowCount++;
            }
        }
        final double mean = sum / n;
        snapshot.frameTimeMs = mean;
        snapshot.fps = 1000.0 / mean;
        snapshot.jankCount = jank;
        snapshot.bigJankCount = bigJank;
        snapshot.smoothness = smooth * 100.0 / n;

        /* per-frame FPS, slowest first */
        final double[] sorted = times.clone();
        Arrays.sort(sorted);
        final int low = Math.max(1, n / 100);
        double lowSum = 0;
        for (int i = 0; i < low; i++) {
            lowSum += 1000.0 / sorted[n - 1 - i];
        }
        snapshot.onePercentLow = lowSum / low;
        final int rank = Math.max(1, (int) Math.ceil(n * 0.01));
        snapshot.p1 = 1000.0 / sorted[n - rank];

        double wSum = 0;
        for (int i = 0; i < windowCount; i++) {
            wSum += window[i];
        }
        final double wMean = wSum / windowCount;
        double var = 0;
        for (int i = 0; i < windowCount; i++) {
            var += (window[i] - wMean) * (window[i] - wMean);
        }
        snapshot.jitter = Math.sqrt(var / windowCount);
    }
}
