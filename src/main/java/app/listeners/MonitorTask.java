/*
 * Background and loop steps for MainActivity, chosen by an action code, with the privilege level
 * fixed at construction. Code 1 finds the latest user app in the recent-task list. Code 0 is one
 * tick of the sampling loop and hands the real work to SampleTask. Any other code looks up the
 * foreground package and posts it back as ResultRunnable action 4.
 */
package app.listeners;

import android.os.SystemClock;

import com.android.perfmonitor.MainActivity;

import java.util.regex.Matcher;

import handlers.ProcessTask;
import dispatch.ResultRunnable;
import perf.monitor.ActivityParser;
import perf.monitor.RootShell;
import capture.CaptureControl;

/**
 * 线程任务。
 */
public final class MonitorTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final int privilege;

    public MonitorTask(MainActivity activity, int privilege, int action) {
        this.action = action;
        this.activity = activity;
        this.privilege = privilege;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (action) {
            default:
                String fg = ActivityParser.findForegroundPackage(this.privilege, activity.getPackageName());
                activity.mainHandler.post(new ResultRunnable(activity, 4, fg));
                return;
            case 1:
                /* 从最近任务列表中找第一个非桌面、非本应用、非系统界面的包名 */
                String packageName = activity.getPackageName();
                // grep keeps only the recent-task header lines and stderr is discarded. A null
                // output leaves recentPackage null, so ProcessTask gets null.
                String output = RootShell.run(privilege, "dumpsys activity recents 2>/dev/null | grep -E '\\* Recent #'");
                String recentPackage = null;
                if (output != null) {
                    for (String line : output.split("\n")) {
                        Matcher matcher = ActivityParser.recentTaskPattern.matcher(line);
                        // In each matching line, group 2 is compared with "home" and group 3 is
                        // taken as the package. Lines are scanned in output order, and the first
                        // one that passes every check wins.
                        if (matcher.find() && !"home".equals(matcher.group(2))) {
                            String candidate = matcher.group(3);
                            if (!candidate.equals(packageName) && !candidate.equals("com.android.systemui")) {
                                recentPackage = candidate;
                                break;
                            }
                        }
                    }
                }
                activity.mainHandler.post(new ProcessTask(activity, recentPackage, privilege));
                return;
            case 0:
                final int priv = this.privilege;
                // Captured before any branch, so SampleTask gets the time of this tick rather than
                // the time it gets to run on the executor.
                long sampledAtUptime = SystemClock.uptimeMillis();
                // State 1 or a destroyed screen ends the loop without rescheduling. State 3 keeps
                // the loop alive by rescheduling without sampling.
                if (CaptureControl.state == 1 || activity.isDestroyed()) {
                    activity.sampling = false;
                } else if (CaptureControl.state == 3) {
                    /* 暂停中：不采集，重新排期下一次 */
                    activity.sampling = false;
                    activity.scheduleSampling(priv, SystemClock.uptimeMillis());
                } else {
                    // When the data version differs from the one the screen last saw, both charts
                    // are cleared once and the new version is recorded, so later ticks keep their
                    // points.
                    if (CaptureControl.dataVersion != activity.lastDataVersion) {
                        activity.lastDataVersion = CaptureControl.dataVersion;
                        activity.fpsChart.clear();
                        activity.powerChart.clear();
                    }
                    activity.backgroundExecutor.execute(new SampleTask(activity, priv, sampledAtUptime));
                }
                return;
        }
    }
}
