package app.perfmon.overlay;

import android.os.SystemClock;

import com.android.perfmonitor.service.MonitorService;

import java.util.Arrays;

import perf.monitor.MetricsSnapshot;

import zennelio.chart.MetricSeries;
import zennelio.chart.PerfOverlayView;

import capture.CaptureControl;

/**
 * Applies one MetricsSnapshot to the overlay view, then schedules the next refresh (MonitorTask
 * kind 1) about one second after startTime.
 */
public final class ChartUpdater implements Runnable {
    public final String[] keys;
    public final String[] units;
    public final MetricsSnapshot sample;
    public final MonitorService service;
    public final long startTime;

    public ChartUpdater(MonitorService service, String[] keys, String[] units, MetricsSnapshot sample, long startTime) {
        this.service = service;
        this.keys = keys;
        this.units = units;
        this.sample = sample;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        MonitorService svc = service;
        String[] fKeys = keys;
        String[] fUnits = units;
        MetricsSnapshot fSample = sample;
        long fStart = startTime;

        PerfOverlayView view = svc.overlayView;
        if (view != null) {
            int sn = CaptureControl.sessionId;
            // pressedIndex holds the last session id seen. -1 means none yet, so the first sample
            // adopts the session without clearing anything.
            int oldSn = view.pressedIndex;
            if (sn != oldSn) {
                if (oldSn != -1) {
                    // 会话边界：ring buffer / 温度 / graphCeiling 及各序列重置为初始值
                    view.fpsHistory.clear();
                    view.graphCeiling = 120f;
                    view.temperature = Float.NaN;
                    for (MetricSeries s : view.seriesList) {
                        for (float[] column : s.history) {
                            Arrays.fill(column, Float.NaN);
                        }
                        s.cursor = 0;
                        s.sampleCount = 0;
                        s.maxValue = 1.0f;
                        s.hasData = false;
                    }
                    view.invalidate();
                }
                view.pressedIndex = sn;
            }
            view.infoLines = fKeys;
            view.infoLinesCompact = fUnits;

            float frameRate = (float) fSample.fps;
            if (!Float.isNaN(frameRate)) {
                view.fpsHistory.addLast(frameRate);
                // fpsHistory is capped at the newest 80 values.
                while (view.fpsHistory.size() > 80) {
                    view.fpsHistory.removeFirst();
                }
                // 顶边向上多留 10% 余量避免 max 触顶贴边，上限 240Hz
                if (frameRate > view.graphCeiling) {
                    // The ceiling only rises within a session. For example, 144 fps gives 158.4,
                    // and 230 fps gives 240 rather than 253.
                    view.graphCeiling = Math.min(240f, frameRate * 1.1f);
                }
            }
            double temperature = fSample.batteryTempC;
            if (!Double.isNaN(temperature)) {
                view.temperature = (float) temperature;
            }
            // fpsSeries gets the value even when it is NaN, unlike fpsHistory.
            view.fpsSeries.addSample(new String[] { "fps" },
                    new float[] { (float) fSample.fps });

            int[] cpuLoads = fSample.clusterFrequencies;
            MetricSeries loadSeries = view.cpuSeries;
            if (cpuLoads != null && cpuLoads.length > 0) {
                int lCount = cpuLoads.length;
                String[] loadNames = new String[lCount];
                float[] loadValues = new float[lCount];
                for (int idx = 0; idx < lCount; idx++) {
                    int[] coreIds = fSample.clusterCpuIds;
                    // 有核编号时用编号作标签，否则用序号
                    loadNames[idx] = "c" + (coreIds != null && idx < coreIds.length ? coreIds[idx] : idx) + "+";
                    loadValues[idx] = fSample.clusterFrequencies[idx];
                }
                loadSeries.addSample(loadNames, loadValues);
            } else {
                // 无 cpu 数据时写空行
                loadSeries.addGap();
            }

            double[] coreFreqs = fSample.coreLoads;
            MetricSeries freqSeries = view.cpuCoreSeries;
            if (coreFreqs != null && coreFreqs.length > 0) {
                int fCount = coreFreqs.length;
                String[] freqNames = new String[fCount];
                float[] freqValues = new float[fCount];
                for (int idx = 0; idx < fCount; idx++) {
                    // Frequency labels always use the index, never core ids.
                    freqNames[idx] = "c" + idx;
                    freqValues[idx] = (float) fSample.coreLoads[idx];
                }
                freqSeries.addSample(freqNames, freqValues);
            } else {
                freqSeries.addGap();
            }
            view.gpuFreqSeries.addSample(new String[] { "gpu" },
                    new float[] { (float) fSample.gpuFrequency });
            view.gpuLoadSeries.addSample(new String[] { "load" },
                    new float[] { (float) fSample.gpuLoad });
            view.ddrFreqSeries.addSample(new String[] { "ddr" },
                    new float[] { (float) fSample.ddrFrequency });
            view.powerSeries.addSample(new String[] { "mW" },
                    new float[] { (float) fSample.powerMw });
            view.batteryTempSeries.addSample(new String[] { "°C" },
                    new float[] { (float) fSample.batteryTempC });

            view.requestLayout();
            view.invalidate();
        }

        // 1 秒节奏：扣除本轮耗时，最短间隔 50ms
        if (svc.monitoring) {
            long elapsed = SystemClock.uptimeMillis() - fStart;
            // For example, a 30 ms pass waits 970 ms, and a 1200 ms pass waits the 50 ms floor.
            long delay = Math.max(50, 1000 - elapsed);
            svc.mainHandler.postDelayed(new MonitorTask(svc, 1), delay);
        }
    }
}
