/*
 * Runs one of several overlay jobs picked by kind. Kinds 0 to 2 act on the overlay window: they
 * re-clamp its position, refresh it through service.refreshOverlay, or redraw it. Any other kind
 * records a ten-second trace through the root shell, copies it into the app's external files
 * directory, publishes it with FileExporter and hands a TraceResult back through the main handler.
 * ChartUpdater posts kind 1 to keep the refresh loop going, and the overlay touch listener submits
 * kind 3 for the trace button.
 */
package app.perfmon.overlay;

import dispatch.ResultRunnable;

import common.TraceResult;

import export.FileExporter;

import perf.monitor.RootShell;

import android.util.Log;

import com.android.perfmonitor.service.MonitorService;

public final class MonitorTask implements Runnable {
    public final int kind;
    public final MonitorService service;

    public MonitorTask(MonitorService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MonitorService svc = service;
                // Kind 0 re-applies the layout only when clampOverlayPosition returns true, and
                // update failures are swallowed.
                if (svc.clampOverlayPosition()) {
                    try {
                        svc.windowManager.updateViewLayout(svc.overlayView, svc.overlayParams);
                    } catch (Exception ignored) { }
                }
                return;
            }
            case 1: {
                service.refreshOverlay();
                return;
            }
            case 2: {
                if (service.overlayView != null) {
                    service.overlayView.invalidate();
                }
                return;
            }
            // Every other kind, including 3 from the trace button, ends by posting a
            // ResultRunnable with code 6 to the main handler. This path blocks on shell calls and
            // is submitted to secondaryExecutor.
            default: {
                MonitorService svc = service;
                int bt = svc.backendType;
                TraceResult res;
                // Backend type 1 fails at once, without running any shell command.
                if (bt == 1) {
                    res = new TraceResult(false, "需要 Shizuku 或 Root 才能抓 trace");
                } else {
                    // Locale.US keeps the stamp digits ASCII, giving names like
                    // zennelio_yyyyMMdd_HHmmss.pftrace.
                    String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US)
                            .format(new java.util.Date());
                    String fname = "zennelio_" + stamp + ".pftrace";

                    String err = "未知错误";
                    res = null;
                    // 依次尝试 trace 目录；shell 失败或权限被拒时换下一个
                    for (int i = 0; i < 2; i++) {
                        String tdir = RootShell.TRACE_DIRS[i];
                        String out = tdir + "/" + fname;
                        // Because RootShell.run returns only text, echo EXIT=$? appends perfetto's
                        // exit status after its merged output. The -t 10s duration matches the
                        // 10-second countdown started by the touch listener.
                        String cmd = "/system/bin/perfetto -o " + out +
                                " -t 10s sched freq idle am wm gfx view binder_driver hal dalvik" +
                                " camera input res memory power 2>&1; echo EXIT=$?";
                        String result = RootShell.run(bt, cmd);
                        if (result == null) {
                            err = "shell 执行失败";
                            continue;
                        }
                        if (result.contains("EXIT=0")) {
                            java.io.File outDir = service.getExternalFilesDir(null);
                            if (outDir == null) {
                                // fallback：返回 tmp 路径让用户自己 adb pull
                                res = new TraceResult(true, tdir + "/" + fname + "（需 adb pull 取出）");
                                break;
                            }
                            java.io.File dst = new java.io.File(outDir, fname);
                            String cpCmd = "cat " + tdir + "/" + fname +
                                    " > '" + dst.getAbsolutePath() + "'" +
                                    " 2>&1; chmod 644 '" + dst.getAbsolutePath() + "' 2>/dev/null; echo EXIT=$?";
                            String cpResult = RootShell.run(bt, cpCmd);
                            if (cpResult != null && cpResult.contains("EXIT=0") && dst.length() > 0) {
                                // 清 tmp 垃圾
                                RootShell.run(bt, "rm -f " + tdir + "/" + fname);
                                String pubMsg = FileExporter.publish(service, "application/octet-stream", dst).displayPath;
                                String msg = pubMsg + '\n' +
                                        "(" + (dst.length() / 1024) + " KB)";
                                res = new TraceResult(true, msg);
                            } else {
                                Log.w("ZenneLio/Trace", "copy out failed, trace left at " + tdir + "/" + fname);
                                res = new TraceResult(true, tdir + "/" + fname + "（复制失败，需 adb pull 取出）");
                            }
                            // A successful recording breaks out even when the copy fails, because
                            // the trace still exists in the shell directory.
                            break;
                        }
                        // The added space keeps the marker apart from output that lacks a trailing
                        // newline. Only the last 200 characters, where the exit status sits, are
                        // kept.
                        String trimmed = result.replace("EXIT=", " EXIT=").trim();
                        if (trimmed.length() > 200) trimmed = trimmed.substring(trimmed.length() - 200);
                        err = trimmed;
                        if (RootShell.isDenied(err)) continue;
                        break;
                    }
                    // res is still null only when both attempts failed or a non-denied error
                    // stopped the loop. If every run returned null, err holds the shell-failure
                    // text.
                    if (res == null) {
                        // 失败：按输出内容补充提示
                        String lower = err.toLowerCase(java.util.Locale.ROOT);
                        if (lower.contains("traced") || lower.contains("failed to connect")
                                || lower.contains("connection refused")) {
                            err += "\n\ntraced 服务未运行，需要:\nsetprop persist.traced.enable 1";
                        } else if (RootShell.isDenied(err)) {
                            err += "\n\nperfetto 只能写 /data/misc/perfetto-traces，"
                                    + "本机该目录也不可写，可能是 ROM 限制了 trace 功能";
                        }
                        res = new TraceResult(false, err);
                    }
                }
                service.mainHandler.post(new ResultRunnable(service, 6, res));
                return;
            }
        }
    }
}
