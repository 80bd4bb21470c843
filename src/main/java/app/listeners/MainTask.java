/*
 * Runs MainActivity work chosen by an action code, either posted to the main handler or run on the
 * background executor. Code 0 rechecks the Shizuku permission after a delay, and code 1 refreshes
 * the buttons and charts. Code 2 builds and publishes the exports. Any other code, as used by
 * ShizukuPermissionListener, refreshes the status.
 */
package app.listeners;

import android.os.Handler;

import com.android.perfmonitor.MainActivity;

import dispatch.ResultRunnable;
import shared.ExportResult;
import export.FileExporter;
import perf.monitor.RootShell;

import java.io.File;

/**
 * 线程任务。
 */
public final class MainTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.updateStatus();
                /* 授权请求发出后的延迟检查：若仍未授权，给出失败提示 */
                if (!activity.isFinishing() && !RootShell.hasShizukuPermission()) {
                    activity.showGuideDialog("\u670d\u52a1\u7aef\u6ca1\u6709\u54cd\u5e94\u6388\u6743\u8bf7\u6c42\u3002");
                }
                return;
            case 1:
                activity.updateButtons();
                activity.refreshCharts();
                return;
            case 2:
                /* 后台生成导出文件，结果回主线程处理 */
                final MainActivity act = activity;
                final Handler handler = act.mainHandler;
                try {
                    // Both files are written before either is published. If any of the four calls
                    // throws, ResultRunnable action 3 is posted with the exception and no
                    // ExportTask is posted.
                    final File file = FileExporter.exportXlsx(act);
                    final File csvFile = FileExporter.exportCsv(act);
                    final ExportResult csvResult = FileExporter.publish(act, "text/csv", csvFile);
                    final ExportResult xlsxResult = FileExporter.publish(act,
                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", file);
                    handler.post(new ExportTask(act, csvFile, file, csvResult, xlsxResult));
                } catch (final Exception e) {
                    handler.post(new ResultRunnable(act, 3, e));
                }
                return;
            default:
                activity.updateStatus();
        }
    }
}
