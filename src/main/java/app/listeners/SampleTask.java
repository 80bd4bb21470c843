/*
 * Takes one sample for MainActivity on the background executor and passes it to FrameStatsUpdater
 * on the main handler. If the overlay service is running, the latest stored snapshot is reused, or
 * an empty one if there is none. Otherwise a fresh snapshot is filled and stored; unless mode is
 * 1, it also gets the average and median of the stored values.
 */
package app.listeners;

import com.android.perfmonitor.MainActivity;
import com.android.perfmonitor.service.MonitorService;

import export.FileExporter;
import perf.monitor.MetricsSnapshot;
import capture.SampleStore;

/**
 * 采样线程。
 */
public final class SampleTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final long startTime;

    public SampleTask(MainActivity activity, int mode, long startTime) {
        this.activity = activity;
        this.mode = mode;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        final int mode = this.mode;
        long startTime = this.startTime;
        MetricsSnapshot snapshot;

        /* 悬浮窗服务运行时直接使用服务已采集的最新快照 */
        if (MonitorService.serviceRunning) {
            SampleStore store = SampleStore.INSTANCE;
            snapshot = store.latest;
            if (snapshot == null) {
                snapshot = new MetricsSnapshot();
            }
        } else {
            snapshot = new MetricsSnapshot();
            activity.monitorHelper.populate(snapshot);
            // mode is the privilege level passed from MonitorTask. At level 1 only monitorHelper
            // fills the snapshot, and the sampler and collector are skipped.
            if (mode != 1) {
                activity.sampler.sample(snapshot);
                activity.collector.collect(snapshot);
                /* 读取缓冲区时需持有 SampleStore 的锁 */
                SampleStore store = SampleStore.INSTANCE;
                store.append(activity.collector.samples);
                double average;
                double rawMedian;
                synchronized (store) {
                    double[] samples = store.values();
                    // An empty buffer gives NaN instead of calling average or median. Each read of
                    // the buffer takes the store's lock separately.
                    average = samples.length == 0 ? Double.NaN : FileExporter.average(samples);
                }
                snapshot.averageValue = average;
                synchronized (store) {
                    double[] samples = store.values();
                    rawMedian = samples.length == 0 ? Double.NaN : FileExporter.median(samples);
                }
                snapshot.medianValue = rawMedian;
            }
            SampleStore.INSTANCE.add(snapshot);
        }
        activity.mainHandler.post(new FrameStatsUpdater(activity, mode, snapshot, startTime));
    }
}
