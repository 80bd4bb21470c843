/*
 * Handles every button on the main screen through one class, with the action code given at
 * construction choosing the branch. Code 0 drives the Shizuku permission flow. Codes 1 and 2 pick
 * a target app, either from recent tasks or from a searchable launcher list. Codes 3 to 5 start,
 * pause or resume, and stop capture. Code 6 toggles the overlay service, and any other code
 * exports the data. Slow work goes to MonitorTask or MainTask on the activity's background
 * executor, and most branches end by refreshing MainActivity's buttons or status.
 */
package app.listeners;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.perfmonitor.ActivationGuideActivity;
import com.android.perfmonitor.MainActivity;
import com.android.perfmonitor.service.MonitorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import rikka.shizuku.Shizuku;

import dialogs.AppDialogBuilder;
import alert.DialogParams;
import android.app.AlertDialog;
import sorting.LabelComparator;
import perf.monitor.CpuSampler;
import perf.monitor.PackageFilter;
import perf.monitor.RootShell;
import capture.CaptureControl;
import capture.SampleStore;

/**
 * 按钮点击。
 */
public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String error = null;
        // Starts at 3. It drops to 2 when Shizuku permission is held, and to 1 when there is
        // neither that permission nor the root switch. So it stays 3 only when the root switch is
        // on and Shizuku is not granted.
        int privilege = 3;
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                boolean alive = false;
                try {
                    alive = Shizuku.pingBinder();
                } catch (Throwable ignore) {
                }
                if (!alive) {
                    /* 服务端没起 → 进引导页 */
                    activity.startActivity(new Intent(activity, ActivationGuideActivity.class));
                    return;
                }
                if (RootShell.hasShizukuPermission()) {
                    activity.showToast("Shizuku \u5df2\u6388\u6743");
                    activity.updateStatus();
                    return;
                }
                /* 发授权请求，发送失败时记下异常信息 */
                try {
                    Shizuku.requestPermission(4396);
                } catch (Throwable e) {
                    error = e.getClass().getSimpleName() + " " + e.getMessage();
                }
                // If sending the request throws, the guide dialog shows the exception's class name
                // and message instead of the toast, and no recheck is scheduled.
                if (error != null) {
                    activity.showGuideDialog("\u6388\u6743\u8bf7\u6c42\u53d1\u4e0d\u51fa\u53bb\uff1a" + error);
                } else {
                    activity.showToast("\u5df2\u53d1\u9001\u6388\u6743\u8bf7\u6c42\u2026");
                    /* 4 秒后再检查一次授权结果 */
                    activity.mainHandler.postDelayed(new MainTask(activity, 0), 4000);
                }
                return;
            case 1:
                if (RootShell.hasShizukuPermission())
                    privilege = 2;
                else if (!activity.allowRootSwitch.isChecked())
                    privilege = 1;
                // Level 1 has no way to run the recents query, so the branch stops before any
                // background work.
                if (privilege == 1) {
                    activity.showToast("\u9700\u8981 Shizuku \u6216 Root \u624d\u80fd\u8bc6\u522b\u5e94\u7528");
                    return;
                }
                // MonitorTask action 1 reads the recent tasks off the main thread, then posts a
                // ProcessTask with the package it found, or null, back to the main handler.
                MonitorTask task = new MonitorTask(activity, privilege, 1);
                activity.backgroundExecutor.execute(task);
                return;
            case 2:
                /* 选择目标应用（FPS） */
                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> resolves = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
                final ArrayList<String[]> apps = new ArrayList();
                HashSet<String> seen = new HashSet<>();
                // The seen set keeps each package to one entry even when it has several launcher
                // activities, and this app's own package is left out. Each entry is a {label,
                // package} pair.
                for (ResolveInfo resolve : resolves) {
                    String packageName = resolve.activityInfo.packageName;
                    if (!packageName.equals(activity.getPackageName()) && seen.add(packageName))
                        apps.add(new String[]{resolve.loadLabel(pm).toString(), packageName});
                }
                Collections.sort(apps, new LabelComparator(1));
                // The check comes after sorting, so an empty query result ends with a toast and no
                // dialog.
                if (apps.isEmpty()) {
                    activity.showToast("\u672a\u83b7\u53d6\u5230\u5e94\u7528\u5217\u8868");
                    return;
                }

                // Sizes are in dp scaled by the display density. At density 2.75 the padding is
                // (int) 44.0 = 44 px and the list height is 990 px.
                float dp = activity.getResources().getDisplayMetrics().density;
                int pad = (int) (16 * dp);
                final EditText search = new EditText(activity);
                search.setHint("\u8f93\u5165\u5e94\u7528\u540d\u6216\u5305\u540d\u641c\u7d22");
                search.setSingleLine(true);
                final ListView list = new ListView(activity);
                // showing and display start parallel to apps: row i of display is the label, a
                // newline and the package of showing[i]. Both lists are handed to the search
                // watcher, and showing also goes to AppPickListener.
                final java.util.ArrayList<String[]> showing = new java.util.ArrayList<>(apps);
                java.util.ArrayList<String> display = new java.util.ArrayList<>();
                for (String[] app : apps) display.add(app[0] + "\n" + app[1]);
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, display);
                list.setAdapter(adapter);

                LinearLayout lay = new LinearLayout(activity);
                lay.setOrientation(LinearLayout.VERTICAL);
                lay.setPadding(pad, pad, pad, 0);
                lay.addView(search);
                lay.addView(list, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) (360 * dp)));

                search.addTextChangedListener(new SearchFilterWatcher(showing, display, apps, adapter));

                AppDialogBuilder builder = new AppDialogBuilder(activity);
                DialogParams params = builder.params;
                params.title = "\u9009\u62e9\u76ee\u6807\u5e94\u7528 (FPS)";
                params.view = lay;
                params.negativeLabel = "\u53d6\u6d88";
                params.negativeListener = null;
                // The dialog must exist before the item listener is set, because AppPickListener
                // needs it to dismiss the picker after a choice.
                final AlertDialog dlg = builder.create();
                /* 列表项：锁定目标应用 */
                list.setOnItemClickListener(new AppPickListener(activity, showing, dlg));
                dlg.show();
                return;
            case 3:
                // Capture is started first. Then new CpuSampler and PackageFilter instances
                // replace the old ones at the privilege level computed as in code 1, except that
                // level 1 is not refused here.
                CaptureControl.startCapture();
                if (RootShell.hasShizukuPermission())
                    privilege = 2;
                else if (!activity.allowRootSwitch.isChecked())
                    privilege = 1;
                CpuSampler sampler = new CpuSampler(privilege);
                activity.sampler = sampler;
                PackageFilter filter = new PackageFilter(privilege);
                activity.collector = filter;
                String lockedPkg = activity.targetPackageInput.getText().toString().trim();
                // A non-empty typed package becomes the new collector's target; blank input sets
                // no target.
                if (!TextUtils.isEmpty(lockedPkg)) activity.collector.setTargetPackage(lockedPkg);
                activity.fpsChart.clear();
                activity.powerChart.clear();
                // Recording the current data version stops the first MonitorTask tick from
                // clearing the charts a second time, since that tick clears only when the versions
                // differ.
                activity.lastDataVersion = CaptureControl.dataVersion;
                activity.pendingState = null;
                activity.updateButtons();
                // Starts the sampling loop. This is the same call MonitorTask action 0 uses to
                // reschedule itself while capture is paused.
                activity.scheduleSampling(privilege, SystemClock.uptimeMillis());
                return;
            case 4:
                // State 2 is paused and state 3 is resumed. In any other state only the buttons
                // are refreshed.
                if (CaptureControl.state == 2) {
                    CaptureControl.pauseCapture();
                    activity.showToast("\u5df2\u6682\u505c\uff1a\u4e0d\u518d\u8bb0\u5f55\u548c\u5237\u65b0");
                } else if (CaptureControl.state == 3) {
                    CaptureControl.resumeCapture();
                    activity.showToast("\u5df2\u6062\u590d\u91c7\u96c6");
                }
                activity.updateButtons();
                return;
            case 5:
                CaptureControl.stopCapture();
                activity.updateButtons();
                activity.showToast("\u5df2\u505c\u6b62\uff0c\u6570\u636e\u4fdd\u7559\u53ef\u5bfc\u51fa");
                return;
            case 6:
                // While the service runs, the same button stops it and resets its label, so
                // MonitorService.serviceRunning makes the button a toggle.
                if (MonitorService.serviceRunning) {
                    activity.stopService(new Intent(activity, MonitorService.class));
                    activity.overlayButton.setText("\u60ac\u6d6e\u7a97\u76d1\u63a7");
                    activity.showToast("\u5df2\u505c\u6b62\u60ac\u6d6e\u7a97\u76d1\u63a7");
                    return;
                }
                // Without overlay permission, the settings page for this package is opened and the
                // service is not started; the user has to press the button again after granting
                // it.
                if (!Settings.canDrawOverlays(activity)) {
                    activity.showToast("\u8bf7\u5148\u6388\u4e88\u60ac\u6d6e\u7a97\u6743\u9650");
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
                    return;
                }
                /* 关闭跟随且未选择目标应用时不启动，给出提示 */
                String target = activity.targetPackageInput.getText().toString().trim();
                if (!activity.followForegroundSwitch.isChecked() && TextUtils.isEmpty(target)) {
                    activity.showToast("\u5df2\u5173\u95ed\u8ddf\u968f\uff0c\u8bf7\u5148\u9009\u62e9\u76ee\u6807\u5e94\u7528\uff1b\u6216\u91cd\u65b0\u6253\u5f00\u8ddf\u968f\u524d\u53f0");
                    return;
                }
                // The extras carry the root switch and the follow switch, plus target_pkg only
                // when the trimmed input is non-empty.
                Intent overlay = new Intent(activity, MonitorService.class);
                overlay.putExtra("allow_root", activity.allowRootSwitch.isChecked());
                overlay.putExtra("follow_foreground", activity.followForegroundSwitch.isChecked());
                if (!TextUtils.isEmpty(target)) overlay.putExtra("target_pkg", target);
                activity.startForegroundService(overlay);
                activity.overlayButton.setText("\u505c\u6b62\u60ac\u6d6e\u7a97");
                activity.updateButtons();
                activity.refreshCharts();
                activity.showToast(activity.followForegroundSwitch.isChecked()
                        ? "\u60ac\u6d6e\u7a97\u5df2\u542f\u52a8\uff0c\u5c06\u81ea\u52a8\u8ddf\u968f\u524d\u53f0\u5e94\u7528"
                        : "\u60ac\u6d6e\u7a97\u5df2\u542f\u52a8\uff0c\u9501\u5b9a " + target);
                return;
            default:
                int samples;
                SampleStore lock = SampleStore.INSTANCE;
                // The sample count is read while holding the SampleStore instance, the same
                // monitor SampleTask locks when it reads the buffer. With zero samples a toast
                // replaces the export.
                synchronized (lock) {
                    samples = lock.samples.size();
                }
                if (samples == 0) {
                    activity.showToast("\u8fd8\u6ca1\u6709\u91c7\u6837\u6570\u636e\uff0c\u5148\u70b9\u3010\u5f00\u59cb\u91c7\u6837\u3011\u6216\u542f\u52a8\u60ac\u6d6e\u7a97");
                } else {
                    // The export runs as MainTask action 2 on the background executor, which posts
                    // its result back to the main handler.
                    MainTask task2 = new MainTask(activity, 2);
                    activity.backgroundExecutor.execute(task2);
                }
        }
    }
}
