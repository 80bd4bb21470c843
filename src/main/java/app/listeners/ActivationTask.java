/*
 * Runs the activation work in two phases that share this class. Action 0 runs on a worker thread:
 * it runs the startup script, waits, then posts a new instance with action 1 to the UI thread.
 * There the Shizuku binder is checked, the result is shown and the guide screen is refreshed.
 */
package app.listeners;

import android.widget.Toast;

import com.android.perfmonitor.ActivationGuideActivity;

import perf.monitor.RootShell;

import rikka.shizuku.Shizuku;

/**
 * 线程任务。
 */
public final class ActivationTask implements Runnable {
    public final int action;
    public final ActivationGuideActivity activity;

    public ActivationTask(ActivationGuideActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ActivationGuideActivity activity = this.activity;
        switch (action) {
            case 0:
                /* 运行启动脚本，稍等片刻后回主线程检查 */
                try {
                    // Any failure of the script call is swallowed, so success is judged only by
                    // the later binder ping.
                    RootShell.run(3, "sh " + RootShell.scriptFile(activity).getAbsolutePath());
                } catch (Exception ignore) {
                }
                try {
                    Thread.sleep(2500L);
                } catch (InterruptedException ignored) {
                }
                // Any action other than 0 takes the default branch. That branch has to run on the
                // UI thread because it shows a toast and refreshes views.
                activity.runOnUiThread(new ActivationTask(activity, 1));
                return;
            default:
                boolean alive = false;
                try {
                    alive = Shizuku.pingBinder();
                } catch (Throwable ignore) {
                }
                Toast.makeText(activity,
                        alive ? "\u5185\u7f6e\u670d\u52a1\u5df2\u542f\u52a8"
                                : "\u0052\u006f\u006f\u0074\u0020\u542f\u52a8\u5931\u8d25\uff08\u672c\u673a\u0020\u0073\u0075\u0020\u53d7\u9650\uff09\uff0c\u8bf7\u7528\u4e0a\u9762\u7684\u7ec8\u7aef\u547d\u4ee4",
                        Toast.LENGTH_SHORT).show();
                activity.refreshStatus();
        }
    }
}
