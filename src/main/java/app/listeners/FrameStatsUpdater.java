/*
 * Applies one sampling result on the UI thread. It stores the access state and snapshot on
 * MainActivity and adds new FPS and power values to the charts. It then rebuilds the metrics text
 * into infoText in sections for frames, battery, memory, CPU and GPU/DDR. Values pass through
 * MainActivity's format helpers, and the frame and GPU/DDR lines carry a note that depends on the
 * access state. At the end the sampling flag is cleared and the next round is scheduled with this
 * round's start time.
 */
package app.listeners;

import android.widget.TextView;

import com.android.perfmonitor.MainActivity;

import perf.monitor.MetricsSnapshot;
import perf.monitor.PackageFilter;

public final class FrameStatsUpdater implements Runnable {
    public final long timestamp;
    public final MainActivity activity;
    public final MetricsSnapshot frame;
    public final int state;

    public FrameStatsUpdater(MainActivity activity, int state, MetricsSnapshot frame, long timestamp) {
        this.activity = activity;
        this.state = state;
        this.frame = frame;
        this.timestamp = timestamp;
    }

    public void run() {
        MainActivity activity = this.activity;
        int newState = this.state;
        MetricsSnapshot sample = this.frame;
        long startTime = this.timestamp;
        activity.accessState = newState;
        // This compares object identity: the charts get points only when this snapshot is a
        // different object from the one last applied. Re-running with the same snapshot rewrites
        // the text without adding duplicate chart points.
        boolean freshFrame = sample != activity.pendingState;
        activity.pendingState = sample;
        if (freshFrame) {
            // A NaN reading is kept out of the chart.
            if (!Double.isNaN(sample.fps)) {
                activity.fpsChart.addPoint((float) sample.fps);
            }
            if (!Double.isNaN(sample.powerMw)) {
                activity.powerChart.addPoint((float) sample.powerMw);
            }
        }
        StringBuilder builder = new StringBuilder("== 帧 ==\n");
        String tip;
        // Access state 1 selects the authorization note. Otherwise the note depends on whether the
        // collector has a non-empty target package.
        if (activity.accessState == 1) {
            tip = "需授权 Shizuku/Root";
        } else {
            PackageFilter filter = activity.collector;
            String targetPackage = filter != null ? filter.packageName : null;
            tip = targetPackage != null && !targetPackage.isEmpty()
                    ? "目标未在前台渲染"
                    : "未设目标应用，建议用悬浮窗";
        }
        builder.append(MainActivity.formatLineWithNote("FPS", sample.fps, "%.1f", tip));
        builder.append(MainActivity.formatLineWithNote("FrameTime", sample.frameTimeMs, "%.1f ms", tip));
        builder.append("Jank/BigJank: ");
        builder.append(sample.jankCount);
        builder.append(" / ");
        builder.append(sample.bigJankCount);
        builder.append('\n');
        builder.append(MainActivity.formatLineWithNote("流畅度", sample.smoothness, "%.1f", tip));
        builder.append(MainActivity.formatLineWithNote("1%Low 均值", sample.onePercentLow, "%.1f", tip));
        builder.append(MainActivity.formatLineWithNote("P1  分位", sample.p1, "%.1f", tip));
        builder.append(MainActivity.formatLineWithNote("抖动指数(60)", sample.jitter, "%.2f", tip));
        builder.append("\n== 功耗/电池 (SDK) ==\n");
        builder.append(MainActivity.formatLine("电流", sample.currentMa, "%.0f mA"));
        builder.append(MainActivity.formatLine("电压", sample.voltageMv, "%.0f mV"));
        builder.append(MainActivity.formatLine("功耗", sample.powerMw, "%.0f mW"));
        builder.append(MainActivity.formatLine("电池温度", sample.batteryTempC, "%.1f °C"));
        builder.append("\n== 内存 (SDK) ==\n");
        builder.append(MainActivity.formatLine("已用/总", sample.usedMemMb, "%.0f MB"));
        // Total memory gets its own line only when it is not NaN.
        if (!Double.isNaN(sample.totalMemMb)) {
            builder.append("总内存: ");
            builder.append(String.format("%.0f MB", Double.valueOf(sample.totalMemMb)));
            builder.append('\n');
        }
        builder.append("\n== CPU (Shizuku/Root) ==\n");
        builder.append(MainActivity.formatLine("CPU 总占用", sample.totalLoad, "%.1f %%"));
        if (sample.coreFrequencies != null) {
            builder.append("频率: ");
            // Each core is printed as c<index>=<value>M, so frequencies {1800, 2400} give
            // "c0=1800M c1=2400M ".
            for (int i = 0; i < sample.coreFrequencies.length; i++) {
                builder.append("c");
                builder.append(i);
                builder.append('=');
                builder.append(sample.coreFrequencies[i]);
                builder.append("M ");
            }
            builder.append('\n');
        }
        if (sample.coreLoads != null) {
            builder.append("占用: ");
            // Loads are rounded to whole percent, so {12.4, 87.6} give "c0=12% c1=88% ".
            for (int i = 0; i < sample.coreLoads.length; i++) {
                builder.append("c");
                builder.append(i);
                builder.append('=');
                builder.append(String.format("%.0f%%", Double.valueOf(sample.coreLoads[i])));
                builder.append(' ');
            }
            builder.append('\n');
        }
        builder.append("\n== GPU / DDR (Shizuku/Root) ==\n");
        // States 1 and 2 pick specific notes; any other state, including 0, gets the generic
        // unreadable-node note.
        String gpuTip = activity.accessState == 1
                ? "需授权 Shizuku 或 Root"
                : activity.accessState == 2
                ? "本机需 Root(SELinux 限制)"
                : "本机节点不可读";
        builder.append(MainActivity.formatLineWithNote("GPU 频率", sample.gpuFrequency, "%.0f MHz", gpuTip));
        builder.append(MainActivity.formatLineWithNote("GPU 负载", sample.gpuLoad, "%.0f %%", gpuTip));
        builder.append(MainActivity.formatLineWithNote("DDR 频率", sample.ddrFrequency, "%.0f MHz", gpuTip));
        TextView infoView = activity.infoText;
        infoView.setText(builder.toString());
        // The sampling flag is cleared before the next round is scheduled, and the start timestamp
        // of this round is passed on rather than a fresh one.
        activity.sampling = false;
        activity.scheduleSampling(newState, startTime);
    }
}
