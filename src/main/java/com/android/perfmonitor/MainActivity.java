package com.android.perfmonitor;

import M.SampleResultTask;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.perfmonitor.service.MonitorService;
import com.android.perfmonitor.ui.LineChartView;

import android.app.Activity;
import alert.DialogParams;

import dialogs.AppDialogBuilder;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rikka.shizuku.Shizuku;

import motion.StringFormat;

import app.listeners.ChipCheckListener;
import app.listeners.ContextHolder;
import app.listeners.CountdownTask;
import app.listeners.GuideDialogListener;
import app.listeners.MainClickListener;
import app.listeners.MonitorTask;
import app.listeners.ShizukuPermissionListener;

import perf.monitor.CpuSampler;
import perf.monitor.MetricsSnapshot;
import perf.monitor.PackageFilter;
import perf.monitor.RootShell;

import capture.CaptureControl;
import capture.SampleStore;

public class MainActivity extends Activity {
    public TextView statusText;
    public TextView infoText;
    public EditText targetPackageInput;
    public Button startButton;
    public Button pauseButton;
    public Button stopButton;
    public Button grantButton;
    public Button detectButton;
    public Switch allowRootSwitch;
    public Switch followForegroundSwitch;
    public Button overlayButton;
    public Button guideButton;
    public LineChartView fpsChart;
    public LineChartView powerChart;
    public SampleResultTask monitorHelper;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, background MonitorTask jobs run one at a time in submission order.
     * onDestroy shuts it down, so nothing can be submitted afterwards.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * -1 makes the first refreshCharts redraw from stored samples unless dataVersion happens to be
     * -1.
     */
    public int lastDataVersion = -1;
    public PackageFilter collector;
    public CpuSampler sampler;
    public boolean sampling = false;
    public MetricsSnapshot pendingState;
    public int accessState = 1;
    public final ShizukuPermissionListener permissionListener = new ShizukuPermissionListener(this);

    public final ContextHolder stateListener = new ContextHolder(this, 0);

    public final void showGuideDialog(String reason) {
        AppDialogBuilder dialog = new AppDialogBuilder(this);
        DialogParams dp = dialog.params;
        dp.title = "Shizuku 授权未完成";
        dp.message = reason + "\n\n" + "最常见原因：内置服务端是上一次安装时拉起的。它是独立进程，卸载/重装 App 不会让它退出，"
                + "而重装后 App 的 uid 变了，旧服务端就不再认这个进程是它的管理者。\n\n"
                + "解决：到激活引导重新拉起一次内置服务。\n\n当前状态：\n"
                + diagnose();
        dp.positiveLabel = "去激活引导";
        dp.positiveListener = new GuideDialogListener(this);
        dp.negativeLabel = "关闭";
        dp.negativeListener = null;
        dialog.create().show();
    }

    /** 诊断 Shizuku 当前状态，供弹窗展示。 */
    private String diagnose() {
        StringBuilder sb = new StringBuilder("binder=");
        boolean alive = false;
        try {
            alive = Shizuku.pingBinder();
        } catch (Throwable ignored) {
        }
        String binderState = alive ? "已连接" : "无";
        sb.append(binderState);
        // Version, uid and permission queries are skipped without a live binder. The early return
        // yields the same text as sb at this point.
        if (!alive) {
            return "binder=" + binderState;
        }
        // Each query has its own catch, so one failure shows "?" while the other fields still
        // appear.
        try {
            sb.append("  服务版本=").append(Shizuku.getVersion());
        } catch (Throwable ignored) {
            sb.append("  服务版本=?");
        }
        try {
            sb.append("  服务uid=").append(Shizuku.getUid());
        } catch (Throwable ignored) {
            sb.append("  服务uid=?");
        }
        try {
            sb.append("\ncheckSelfPermission=");
            sb.append(Shizuku.checkSelfPermission());
        } catch (Throwable e) {
            sb.append("\ncheckSelfPermission 抛出: ").append(e.getClass().getSimpleName()).append(' ').append(e.getMessage());
        }
        return sb.toString();
    }

    /**
     * NaN prints "N/A". For example, ("FPS", 59.94, "%.1f") gives "FPS: 59.9\n". String.format
     * uses the default locale, so the decimal separator may be a comma.
     */
    public static String formatLine(String label, double v, String fmt) {
        return label + ": " + (Double.isNaN(v) ? "N/A" : String.format(fmt, v)) + "\n";
    }

    /**
     * Same as formatLine, but a NaN value also shows the given reason in parentheses.
     */
    public static String formatLineWithNote(String label, double v, String fmt, String na) {
        return Double.isNaN(v) ? label + ": N/A (" + na + ")\n" : label + ": " + String.format(fmt, v) + "\n";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusText = findViewById(R.id.statusText);
        infoText = findViewById(R.id.infoText);
        targetPackageInput = findViewById(R.id.targetPackageInput);
        startButton = findViewById(R.id.startButton);
        pauseButton = findViewById(R.id.pauseButton);
        stopButton = findViewById(R.id.stopButton);
        grantButton = findViewById(R.id.grantButton);
        detectButton = findViewById(R.id.detectButton);
        allowRootSwitch = findViewById(R.id.allowRootSwitch);
        followForegroundSwitch = findViewById(R.id.followForegroundSwitch);
        overlayButton = findViewById(R.id.overlayButton);
        guideButton = findViewById(R.id.guideButton);

        TextView exportPathText = findViewById(R.id.exportPathText);
        // Only the displayed hint depends on the SDK check (Q is API 29). Below Q, the text names
        // the app-private directory.
        String exportPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Environment.DIRECTORY_DOWNLOADS + "/ZenneLio"
                : "应用私有目录（本机系统版本无法写入公共下载目录）";
        exportPathText.setText("导出位置：" + exportPath + "（文件管理器→下载 可见）");

        fpsChart = findViewById(R.id.fpsChart);
        powerChart = findViewById(R.id.powerChart);
        fpsChart.label = "FPS";
        fpsChart.maxValue = 120f;
        fpsChart.fixedMax = true;
        powerChart.label = "Power mW";
        powerChart.maxValue = 6000f;
        powerChart.fixedMax = true;

        monitorHelper = new SampleResultTask(this);

        // 先连上内置 shell 服务，失败时忽略
        try {
            // Runs before updateStatus at the end of onCreate, which queries RootShell for the
            // Shizuku permission.
            RootShell.init(this);
        } catch (Exception ignored) {
        }

        grantButton.setOnClickListener(new MainClickListener(this, 0));
        detectButton.setOnClickListener(new MainClickListener(this, 1));
        targetPackageInput.setOnClickListener(new MainClickListener(this, 2));
        startButton.setOnClickListener(new MainClickListener(this, 3));
        pauseButton.setOnClickListener(new MainClickListener(this, 4));
        stopButton.setOnClickListener(new MainClickListener(this, 5));
        overlayButton.setOnClickListener(new MainClickListener(this, 6));
        guideButton.setOnClickListener(new MainClickListener(this, 7));
        allowRootSwitch.setOnCheckedChangeListener(new ChipCheckListener(this, 0));
        followForegroundSwitch.setOnCheckedChangeListener(new ChipCheckListener(this, 1));

        if (stateListener != null) {
            // CaptureControl.listeners is static and outlives this activity. The contains check
            // prevents duplicate registration, and onDestroy must remove the listener or the
            // static list keeps the activity reachable.
            CopyOnWriteArrayList ls = CaptureControl.listeners;
            if (!ls.contains(stateListener)) {
                ls.add(stateListener);
            }
        }
        // Paired with removeRequestPermissionResultListener in onDestroy. Both are wrapped so a
        // missing Shizuku binder cannot crash the lifecycle.
        try {
            Shizuku.addRequestPermissionResultListener(permissionListener);
        } catch (Throwable ignored) {
        }

        updateStatus();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        CaptureControl.listeners.remove(stateListener);
        try {
            Shizuku.removeRequestPermissionResultListener(permissionListener);
        } catch (Throwable ignored) {
        }
        // shutdownNow interrupts a running task and drops queued ones, so a pending foreground
        // detection may never finish.
        backgroundExecutor.shutdownNow();
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateStatus();
        overlayButton.setText(MonitorService.serviceRunning ? "停止悬浮窗" : "悬浮窗监控");
        updateButtons();
        refreshCharts();
    }

    public final void updateButtons() {
        int state = CaptureControl.state;

        // Start is enabled only in state 1; pause and stop are enabled in every other state. In
        // state 3 the pause button is relabelled to resume.
        startButton.setEnabled(state == 1);
        pauseButton.setEnabled(state != 1);
        stopButton.setEnabled(state != 1);
        pauseButton.setText(state == 3 ? "继续" : "暂停");
    }

    public final void refreshCharts() {
        int mode = 1;
        // No chart refresh or sampling in state 1. The sampling flag prevents a second delayed
        // MonitorTask from being queued while one is pending.
        if (CaptureControl.state == 1 || sampling) return;

        // sampler and collector are built once with the backend chosen now. Later changes to the
        // root switch or Shizuku permission do not rebuild them.
        if (sampler == null) {
            boolean allowRoot = allowRootSwitch.isChecked();
            // 2=Shizuku，3=Root，1=仅 SDK
            int initial;
            if (RootShell.hasShizukuPermission()) initial = 2;
            else if (allowRoot) initial = 3;
            else initial = 1;
            sampler = new CpuSampler(initial);
            collector = new PackageFilter(initial);
        }

        // Charts are rebuilt only when dataVersion changes. NaN fps or power samples are skipped
        // rather than plotted.
        if (lastDataVersion != CaptureControl.dataVersion) {
            lastDataVersion = CaptureControl.dataVersion;
            // 数据版本变化时用已采集数据重绘图表
            fpsChart.clear();
            powerChart.clear();
            for (MetricsSnapshot e : SampleStore.INSTANCE.snapshot()) {
                if (!Double.isNaN(e.fps)) fpsChart.addPoint((float) e.fps);
                if (!Double.isNaN(e.powerMw)) powerChart.addPoint((float) e.powerMw);
            }
        }

        boolean allowRoot = allowRootSwitch.isChecked();
        // Backend priority matches updateStatus: Shizuku permission first, then the root switch,
        // otherwise SDK only.
        if (RootShell.hasShizukuPermission()) mode = 2;
        else if (allowRoot) mode = 3;
        long now = SystemClock.uptimeMillis();
        // startTime is taken just before scheduling, so elapsed is about 0 and the next sample
        // lands about 1000 ms later.
        scheduleSampling(mode, now);
    }

    public final void scheduleCountdown(int mode, int secondsLeft) {
        // The countdown stops once the activity is finishing or destroyed (a rotation), so no
        // further ticks or background tasks are posted.
        if (isFinishing() || isDestroyed()) return;

        if (secondsLeft > 0) {
            detectButton.setText("识别 " + secondsLeft);
            // The button shows the remaining seconds, and each tick is posted 1000 ms apart. At 0
            // the detection task runs on the background executor, not the main thread.
            mainHandler.postDelayed(new CountdownTask(this, mode, secondsLeft), 1000L);
            return;
        }
        detectButton.setText("前台");
        backgroundExecutor.execute(new MonitorTask(this, mode, 2));
    }

    public final void updateStatus() {
        boolean allowRoot = allowRootSwitch.isChecked();
        int mode;
        if (RootShell.hasShizukuPermission()) mode = 2;
        else if (allowRoot) mode = 3;
        else mode = 1;

        StringBuilder sb = new StringBuilder();
        boolean alive = false;
        try {
            alive = Shizuku.pingBinder();
        } catch (Throwable ignored) {
        }
        sb.append("Shizuku: ").append(alive ? (RootShell.hasShizukuPermission() ? "已授权" : "未授权") : "未运行");
        sb.append("   |   采集后端: ").append(StringFormat.modeName(mode));
        if (mode == 1) {
            sb.append("\n仅纯SDK指标可用(功耗/温度/内存)。CPU/GPU/DDR/FPS 需授权 Shizuku 或开启 Root。");
        }
        statusText.setText(sb.toString());
        grantButton.setEnabled(!RootShell.hasShizukuPermission());
    }

    public final void scheduleSampling(final int mode, final long startTime) {
        if (CaptureControl.state == 1 || sampling) return;

        // sampling is set before posting, and scheduleSampling returns early while it stays set.
        sampling = true;
        final long elapsed = SystemClock.uptimeMillis() - startTime;

        // The delay keeps about a 1 s period. For example, elapsed 300 gives 700 ms; elapsed 1200
        // is clamped to 50 ms.
        mainHandler.postDelayed(new MonitorTask(this, mode, 0), Math.max(50L, 1000L - elapsed));
    }

    public final void startMonitoring() {
        // Acts only while MonitorService is already running; otherwise the call is a no-op.
        if (!MonitorService.serviceRunning) return;

        String pkg = targetPackageInput.getText().toString().trim();
        boolean follow = followForegroundSwitch.isChecked();

        // 不跟随前台时必须先填目标包名
        if (!follow && TextUtils.isEmpty(pkg)) {
            showToast("请先选择目标应用，否则无法锁定");
            // Turning follow-foreground on fires its ChipCheckListener. No intent is sent on this
            // call.
            followForegroundSwitch.setChecked(true);
            return;
        }

        Intent i = new Intent(this, MonitorService.class);
        i.putExtra("allow_root",
                allowRootSwitch.isChecked());
        i.putExtra("follow_foreground", follow);
        // The extra is omitted for an empty package, so the service sees no target_pkg at all
        // instead of "".
        if (!TextUtils.isEmpty(pkg)) {
            i.putExtra("target_pkg",
                    pkg);
        }
        startForegroundService(i);

        showToast(follow ? "悬浮窗已切为跟随前台"
                : "悬浮窗已锁定 " + pkg);
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
