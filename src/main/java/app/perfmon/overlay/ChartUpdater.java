/*
 * Copies one metrics snapshot into the overlay view's chart state and then schedules the next
 * refresh. run first compares CaptureControl.sessionId with the view's lastSessionId and wipes
 * every history when a new session begins. It then stores the text lines, extends the capped fps
 * history, updates the temperature and appends one sample or gap to each MetricSeries. All of this
 * state is written straight into fields of service.overlayView. While service.monitoring is true,
 * run posts a MonitorTask of kind 1 so that a new round starts about once per second.
 */
package app.perfmon.overlay;

import android.os.SystemClock;

import com.android.perfmonitor.service.MonitorService;

import java.util.Arrays;

import perf.monitor.MetricsSnapshot;

import zennelio.chart.MetricSeries;
import zennelio.chart.PerfOverlayView;

import capture.CaptureControl;

public final class ChartUpdater implements Runnable {
    public final String[] infoLines;
    public final String[] compactLines;
    public final MetricsSnapshot sample;
    public final MonitorService service;
    /**
     * startTime is subtracted from SystemClock.uptimeMillis, so it must come from that same clock;
     * it marks when this refresh round began.
     */
    public final long startTime;

    public ChartUpdater(MonitorService service, String[] infoLines, String[] compactLines, MetricsSnapshot sample, long startTime) {
        this.service = service;
        this.infoLines = infoLines;
        this.compactLines = compactLines;
        this.sample = sample;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        // Chart state is updated only when the overlay view exists, but the next round is
        // scheduled either way.
        PerfOverlayView view = service.overlayView;
        if (view != null) {
            int sessionId = CaptureControl.sessionId;
            // lastSessionId holds the last session id seen. -1 means none yet, so the first sample
            // adopts the session without clearing anything.
            int lastSessionId = view.lastSessionId;
            if (sessionId != lastSessionId) {
                if (lastSessionId != -1) {
                    // 会话边界：ring buffer / 温度 / graphCeiling 及各序列重置为初始值
                    view.fpsHistory.clear();
                    view.graphCeiling = 120f;
                    view.temperature = Float.NaN;
                    for (MetricSeries s : view.seriesList) {
                        for (float[] column : s.history) {
                            Arrays.fill(column, Float.NaN);
                        }
                        // Filling the columns with NaN is not enough on its own: cursor, count,
                        // max and hasData are reset too, so the next addSample starts a fresh
                        // series.
                        s.cursor = 0;
                        s.sampleCount = 0;
                        s.maxValue = 1.0f;
                        s.hasData = false;
                    }
                    view.invalidate();
                }
                // The id is stored after the reset, so every sample appended below belongs to the
                // new session's cleared buffers.
                view.lastSessionId = sessionId;
            }
            view.infoLines = infoLines;
            view.infoLinesCompact = compactLines;

            float frameRate = (float) sample.fps;
            if (!Float.isNaN(frameRate)) {
                view.fpsHistory.addLast(frameRate);
                // fpsHistory is capped at the newest MetricSeries.CAPACITY values.
                while (view.fpsHistory.size() > MetricSeries.CAPACITY) {
                    view.fpsHistory.removeFirst();
                }
                // 顶边向上多留 10% 余量避免 max 触顶贴边，上限 240Hz
                if (frameRate > view.graphCeiling) {
                    // For example, 130 fps is above the default 120 and raises the ceiling to 143,
                    // while 230 fps gives 253, which is capped to 240. Here the ceiling only
                    // grows; it returns to 120 only at a session change.
                    view.graphCeiling = Math.min(240f, frameRate * 1.1f);
                }
            }
            double temperature = sample.batteryTempC;
            if (!Double.isNaN(temperature)) {
                view.temperature = (float) temperature;
            }
            // The fps series gets sample.fps even when it is NaN, unlike fpsHistory above.
            view.fpsSeries.addSample(new String[] { "fps" },
                    new float[] { (float) sample.fps });

            int[] clusterFreqs = sample.clusterFrequencies;
            MetricSeries clusterSeries = view.cpuSeries;
            if (clusterFreqs != null && clusterFreqs.length > 0) {
                int clusterCount = clusterFreqs.length;
                String[] clusterNames = new String[clusterCount];
                float[] clusterValues = new float[clusterCount];
                for (int idx = 0; idx < clusterCount; idx++) {
                    int[] coreIds = sample.clusterCpuIds;
                    // 有核编号时用编号作标签，否则用序号
                    clusterNames[idx] = "c" + (coreIds != null && idx < coreIds.length ? coreIds[idx] : idx) + "+";
                    clusterValues[idx] = sample.clusterFrequencies[idx];
                }
                clusterSeries.addSample(clusterNames, clusterValues);
            } else {
                // 无 cpu 数据时写空行
                clusterSeries.addGap();
            }

            double[] coreLoads = sample.coreLoads;
            MetricSeries coreSeries = view.cpuCoreSeries;
            if (coreLoads != null && coreLoads.length > 0) {
                int coreCount = coreLoads.length;
                String[] coreNames = new String[coreCount];
                float[] coreValues = new float[coreCount];
                for (int idx = 0; idx < coreCount; idx++) {
                    // Core labels always use the index, never core ids.
                    coreNames[idx] = "c" + idx;
                    coreValues[idx] = (float) sample.coreLoads[idx];
                }
                coreSeries.addSample(coreNames, coreValues);
            } else {
                coreSeries.addGap();
            }
            view.gpuFreqSeries.addSample(new String[] { "gpu" },
                    new float[] { (float) sample.gpuFrequency });
            view.gpuLoadSeries.addSample(new String[] { "load" },
                    new float[] { (float) sample.gpuLoad });
            view.ddrFreqSeries.addSample(new String[] { "ddr" },
                    new float[] { (float) sample.ddrFrequency });
            view.powerSeries.addSample(new String[] { "mW" },
                    new float[] { (float) sample.powerMw });
            view.batteryTempSeries.addSample(new String[] { "°C" },
                    new float[] { (float) sample.batteryTempC });

            // Both layout and redraw are requested because the text lines and every series changed
            // in this round.
            view.requestLayout();
            view.invalidate();
        }

        // 1 秒节奏：扣除本轮耗时，最短间隔 50ms
        if (service.monitoring) {
            // Example: a round that started at 10000 ms uptime and reaches this point at 10300
            // gets a 700 ms delay. After 980 ms or more, the 50 ms floor applies.
            long elapsed = SystemClock.uptimeMillis() - startTime;
            long delay = Math.max(50, 1000 - elapsed);
            service.mainHandler.postDelayed(new MonitorTask(service, 1), delay);
        }
    }
}
