/*
 * Singleton buffer for one capture session: MetricsSnapshot objects in a list and frame times in a
 * growable double array. Every accessor is synchronized on the instance, and snapshot and values
 * return copies, so callers can iterate without holding the lock.
 */
package capture;

import java.util.ArrayList;
import java.util.Arrays;

import perf.monitor.MetricsSnapshot;

/** The session's snapshots and frame times. Callers lock the instance itself. */
public final class SampleStore {
    public static final SampleStore INSTANCE = new SampleStore();

    public final ArrayList<MetricsSnapshot> samples = new ArrayList<>();
    /** Newest snapshot the overlay service took. */
    public volatile MetricsSnapshot latest;
    private double[] frameTimes = new double[256];
    private int frameCount;

    public synchronized void add(MetricsSnapshot snapshot) {
        samples.add(snapshot);
    }

    public synchronized void append(double[] times) {
        if (times == null) return;
        if (frameCount + times.length > frameTimes.length) {
            // Grows to at least double, or to enough for the batch: with 250 stored and 300 new in
            // 256 slots, the size becomes max(512, 550) = 550.
            frameTimes = Arrays.copyOf(frameTimes, Math.max(frameTimes.length * 2, frameCount + times.length));
        }
        System.arraycopy(times, 0, frameTimes, frameCount, times.length);
        frameCount += times.length;
    }

    /** All frame times (ms) appended this session. */
    public synchronized double[] values() {
        return Arrays.copyOf(frameTimes, frameCount);
    }

    public synchronized ArrayList<MetricsSnapshot> snapshot() {
        return new ArrayList<>(samples);
    }

    public synchronized void clear() {
        samples.clear();
        // Only the count is reset; the array keeps its size, and latest is not cleared.
        frameCount = 0;
    }
}
