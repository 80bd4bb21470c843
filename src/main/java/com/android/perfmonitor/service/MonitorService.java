/*
 * Foreground service that owns an overlay window and a repeating sampling loop. Each round starts
 * from refreshOverlay on the main thread, runs sample on a single-thread executor, and posts a
 * ChartUpdater back with the info lines and the snapshot. The monitoring flag gates every step and
 * is cleared in onDestroy. Settings arrive with each start intent and take effect in the next
 * round. While CaptureControl is capturing, each round's snapshot and frame times also go to
 * SampleStore.
 */
package com.android.perfmonitor.service;

import M.SampleResultTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.listeners.ContextHolder;
import app.perfmon.overlay.ChartUpdater;
import app.perfmon.overlay.MonitorTask;
import app.perfmon.overlay.OverlayTouchListener;

import capture.CaptureControl;
import capture.SampleStore;

import common.ServiceHolder;

import motion.StringFormat;

import perf.monitor.ActivityParser;
import perf.monitor.CpuSampler;
import perf.monitor.MetricsSnapshot;
import perf.monitor.PackageFilter;
import perf.monitor.RootShell;

import zennelio.chart.PerfOverlayView;

/**
 * 悬浮窗前台服务：每秒在后台线程采样一轮，结果交给 ChartUpdater 画到 PerfOverlayView。
 */
public final class MonitorService extends Service {
    private static final String CHANNEL_ID = "overlay_monitor";

    /**
     * Process-wide; true between onCreate and onDestroy.
     */
    public static volatile boolean serviceRunning;

    public PerfOverlayView overlayView;
    public WindowManager windowManager;
    public WindowManager.LayoutParams overlayParams;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** True from the first start until onDestroy; ChartUpdater schedules the next round only while set. */
    public volatile boolean monitoring;
    /** 2=Shizuku，3=Root，1=仅 SDK */
    public volatile int backendType = 1;
    /**
     * Read by showRecordingCountdown; the countdown stops at the first tick that finds it false.
     */
    public boolean recording;
    /** Sampling rounds, one at a time. */
    public final ExecutorService samplingExecutor = Executors.newSingleThreadExecutor();
    /** Trace jobs (MonitorTask 3). */
    public final ExecutorService secondaryExecutor = Executors.newSingleThreadExecutor();
    /**
     * Registered in CaptureControl.listeners in onCreate and removed in onDestroy, so capture
     * changes reach this service only while it lives.
     */
    public final ContextHolder stateListener = new ContextHolder(this, 1);

    /**
     * Written by onStartCommand on the main thread and read on the sampling thread.
     */
    private volatile boolean followForeground = true;
    private volatile String targetPackage;

    // Used only on the sampling thread.
    private SampleResultTask sdkSampler;
    /**
     * Rebuilt together with collector whenever the backend type changes; see sample.
     */
    private CpuSampler sampler;
    private PackageFilter collector;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceRunning = true;
        sdkSampler = new SampleResultTask(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        overlayView = new PerfOverlayView(this);
        // alpha_level reads as 0 when it was never saved.
        overlayView.setAlphaLevel(getSharedPreferences("overlay", MODE_PRIVATE).getInt("alpha_level", 0));
        overlayView.setOnTouchListener(new OverlayTouchListener(this));
        overlayView.setOnActionListener(new ServiceHolder(this));

        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission; FLAG_NOT_FOCUSABLE keeps
        // key input going to the app below.
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.TOP | Gravity.START;
        overlayParams.x = 0;
        // Starts 80 dp below the top-left corner.
        overlayParams.y = (int) (80f * getResources().getDisplayMetrics().density);
        windowManager.addView(overlayView, overlayParams);

        CaptureControl.listeners.add(stateListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A start while running carries the changed settings; the next round applies them.
            boolean allowRoot = intent.getBooleanExtra("allow_root", false);
            followForeground = intent.getBooleanExtra("follow_foreground", true);
            targetPackage = intent.getStringExtra("target_pkg");
            // That permission wins and gives 2; root gives 3 only when allowed; otherwise 1. For
            // example, no permission with allow_root true gives 3.
            backendType = RootShell.hasShizukuPermission() ? 2 : allowRoot ? 3 : 1;
        }
        // Called on every start, so the notification text shows the current backend.
        startForeground(1, buildNotification());
        // Only the first start posts the loop's first task; a later start must not begin a second
        // chain of rounds.
        if (!monitoring) {
            monitoring = true;
            mainHandler.post(new MonitorTask(this, 1));
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does no harm, so this runs on every build.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "悬浮窗监控",
                NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("悬浮窗监控运行中")
                .setContentText("后端: " + StringFormat.modeName(backendType))
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setOngoing(true)
                .build();
    }

    /** Keeps the window on screen. True when x or y changed. */
    public boolean clampOverlayPosition() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Limits are the screen size minus the view size, floored at 0: on a 1080-wide screen with
        // a 300-wide view, x may run from 0 to 780, so x = 900 becomes 780.
        int maxX = Math.max(0, dm.widthPixels - overlayView.getWidth());
        int maxY = Math.max(0, dm.heightPixels - overlayView.getHeight());
        int x = Math.max(0, Math.min(maxX, overlayParams.x));
        int y = Math.max(0, Math.min(maxY, overlayParams.y));
        // Compared before the fields are overwritten, while the old values are still there.
        boolean changed = x != overlayParams.x || y != overlayParams.y;
        overlayParams.x = x;
        overlayParams.y = y;
        return changed;
    }

    /** One round: samples on the sampling thread, then ChartUpdater applies it and schedules the next. */
    public void refreshOverlay() {
        if (!monitoring) return;
        // Taken before queuing, so ChartUpdater gets the time the round was requested, including
        // any wait for the executor.
        final long startTime = SystemClock.uptimeMillis();
        try {
            // One thread keeps rounds from overlapping and keeps sdkSampler, sampler and collector
            // on that thread.
            samplingExecutor.execute(() -> {
                MetricsSnapshot snapshot = new MetricsSnapshot();
                String[][] lines;
                try {
                    lines = sample(snapshot);
                } catch (RuntimeException e) {
                    // A failed round still schedules the next one.
                    Log.w("ZenneLio/Overlay", "sampling failed", e);
                    // Two one-line arrays keep both the full and the compact slots filled with the
                    // error.
                    lines = new String[][] { { "采样失败: " + e }, { "采样失败" } };
                }
                // Checked again after sampling because onDestroy may have run meanwhile.
                if (monitoring) {
                    mainHandler.post(new ChartUpdater(this, lines[0], lines[1], snapshot, startTime));
                }
            });
        } catch (RejectedExecutionException ignored) {
            // 服务已销毁
        }
    }

    /** Fills the snapshot with the current backend; returns the full and the compact info lines. */
    private String[][] sample(MetricsSnapshot s) {
        // Read once, so the whole round uses one backend even if onStartCommand changes it midway.
        int bt = backendType;
        // A null sampler means the first round, and a shellType mismatch means the backend
        // changed; the new collector gets the fixed target again.
        if (sampler == null || sampler.shellType != bt) {
            sampler = new CpuSampler(bt);
            collector = new PackageFilter(bt);
            if (targetPackage != null) collector.setTargetPackage(targetPackage);
        }
        sdkSampler.populate(s);
        // Following keeps the last app while none or this app is in front.
        String target = followForeground
                ? ActivityParser.findForegroundPackage(bt, getPackageName()) : targetPackage;
        // With following off and no target_pkg, this null check also keeps whatever package the
        // collector already had.
        if (target != null) collector.setTargetPackage(target);
        // Runs after the SDK figures, so any field both write ends with the backend's value.
        sampler.sample(s);
        collector.collect(s);

        SampleStore store = SampleStore.INSTANCE;
        // latest is set every round, whether or not a capture is running.
        store.latest = s;
        // A round still running when the service stops adds nothing.
        if (monitoring && CaptureControl.state == 2) {
            store.add(s);
            // append copies the values into the store's own array.
            store.append(collector.samples);
        }
        return new String[][] { fullLines(s, bt, collector.packageName), compactLines(s, collector.packageName) };
    }

    private static String fmt(String label, double v, String pattern) {
        // NaN prints as N/A; Locale.US keeps the dot as decimal separator, so 59.94 with %.1f
        // gives 59.9.
        return label + ": " + (Double.isNaN(v) ? "N/A" : String.format(Locale.US, pattern, v));
    }

    private static String[] fullLines(MetricsSnapshot s, int bt, String pkg) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("── 帧 (" + StringFormat.modeName(bt) + ")");
        // A null or empty package shows the no-target text.
        lines.add("目标: " + (pkg == null || pkg.isEmpty() ? "未设目标应用" : pkg));
        lines.add(fmt("FPS", s.fps, "%.1f"));
        lines.add(fmt("FrameTime", s.frameTimeMs, "%.1f ms"));
        lines.add("Jank/BigJank: " + s.jankCount + " / " + s.bigJankCount);
        lines.add(fmt("流畅度", s.smoothness, "%.1f %%"));
        lines.add(fmt("1%Low", s.onePercentLow, "%.1f"));
        lines.add(fmt("P1", s.p1, "%.1f"));
        lines.add(fmt("抖动(60)", s.jitter, "%.2f ms"));
        lines.add("── 功耗/电池");
        lines.add(fmt("电流", s.currentMa, "%.0f mA"));
        lines.add(fmt("电压", s.voltageMv, "%.0f mV"));
        lines.add(fmt("功耗", s.powerMw, "%.0f mW"));
        lines.add(fmt("电池温度", s.batteryTempC, "%.1f °C"));
        lines.add("── 内存");
        // The total is appended only when known, giving a line such as 5120 MB / 7680 MB after the
        // label.
        lines.add(fmt("已用", s.usedMemMb, "%.0f MB") + (Double.isNaN(s.totalMemMb) ? ""
                : String.format(Locale.US, " / %.0f MB", s.totalMemMb)));
        lines.add("── CPU");
        lines.add(fmt("总占用", s.totalLoad, "%.1f %%"));
        if (s.clusterFrequencies != null) {
            StringBuilder b = new StringBuilder("频率:");
            for (int i = 0; i < s.clusterFrequencies.length; i++) {
                // Falls back to the cluster index when cpu ids are missing or too short; ids
                // {0,4,7} with frequencies {1800,2400,3000} give c0+=1800M c4+=2400M c7+=3000M.
                int id = s.clusterCpuIds != null && i < s.clusterCpuIds.length ? s.clusterCpuIds[i] : i;
                b.append(" c").append(id).append("+=").append(s.clusterFrequencies[i]).append('M');
            }
            lines.add(b.toString());
        }
        if (s.coreLoads != null) {
            StringBuilder b = new StringBuilder("占用:");
            for (int i = 0; i < s.coreLoads.length; i++) {
                // A load of 37.6 prints as 38%.
                b.append(" c").append(i).append('=').append(String.format(Locale.US, "%.0f%%", s.coreLoads[i]));
            }
            lines.add(b.toString());
        }
        lines.add("── GPU / DDR");
        lines.add(fmt("GPU 频率", s.gpuFrequency, "%.0f MHz"));
        lines.add(fmt("GPU 负载", s.gpuLoad, "%.0f %%"));
        lines.add(fmt("DDR 频率", s.ddrFrequency, "%.0f MHz"));
        return lines.toArray(new String[0]);
    }

    private static String[] compactLines(MetricsSnapshot s, String pkg) {
        // Four short lines for the compact set; they reuse fmt, so missing values still read N/A.
        return new String[] {
                "── " + (pkg == null || pkg.isEmpty() ? "未设目标应用" : pkg),
                fmt("FPS", s.fps, "%.1f") + "  Jank " + s.jankCount + "/" + s.bigJankCount,
                fmt("功耗", s.powerMw, "%.0f mW") + "  " + fmt("温度", s.batteryTempC, "%.1f°C"),
                fmt("CPU", s.totalLoad, "%.0f%%") + "  " + fmt("GPU", s.gpuLoad, "%.0f%%"),
        };
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** The trace button counts down once a second while recording. */
    public void showRecordingCountdown(final int seconds) {
        // Returns once recording ends or the view is gone, which stops the chain at the next tick.
        if (!recording || overlayView == null) return;
        overlayView.traceLabel = "REC " + seconds;
        overlayView.traceRecording = true;
        overlayView.invalidate();
        // Counts down to 0 and stops there: starting at 3 shows REC 3, 2, 1, 0, one second apart.
        if (seconds > 0) {
            mainHandler.postDelayed(() -> showRecordingCountdown(seconds - 1), 1000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mainHandler.post(new MonitorTask(this, 0));
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a round already running on the sampling thread neither stores nor
        // posts its result.
        monitoring = false;
        serviceRunning = false;
        CaptureControl.listeners.remove(stateListener);
        // Drops pending rounds, countdown ticks and any ChartUpdater already posted.
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a running round's thread; any later execute throws
        // RejectedExecutionException, which refreshOverlay ignores.
        samplingExecutor.shutdownNow();
        secondaryExecutor.shutdownNow();
        try {
            // removeView can throw if the view is no longer attached; the error is swallowed so
            // super.onDestroy still runs.
            windowManager.removeView(overlayView);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
