package handlers;

import com.android.perfmonitor.MainActivity;

import dispatch.ResultRunnable;

/**
 * Result of the recent-task lookup: a found package is locked as the target; with none, a 3 s
 * countdown lets the user switch to the target app before the foreground is read.
 */
public final class ProcessTask implements Runnable {
    public final MainActivity activity;
    public final String recentPackage;
    public final int privilege;

    public ProcessTask(MainActivity activity, String recentPackage, int privilege) {
        this.activity = activity;
        this.recentPackage = recentPackage;
        this.privilege = privilege;
    }

    @Override
    public final void run() {
        if (recentPackage != null) {
            new ResultRunnable(activity, 4, recentPackage).run();
        } else {
            activity.showToast("请在 3 秒内切到目标应用");
            activity.scheduleCountdown(privilege, 3);
        }
    }
}
