package dispatch;

import com.android.perfmonitor.MainActivity;
import com.android.perfmonitor.service.MonitorService;

import common.TraceResult;

/**
 * Hands a background result to the UI thread: 3 export failed, 4 foreground package detected, 6
 * trace finished on the overlay service.
 */
public final class ResultRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object value;

    public ResultRunnable(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                MainActivity activity = (MainActivity) target;
                activity.showToast("导出失败：" + ((Throwable) value).getMessage());
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) target;
                String pkg = (String) value;
                if (pkg == null) {
                    activity.showToast("未识别到前台应用");
                    return;
                }
                activity.targetPackageInput.setText(pkg);
                if (activity.collector != null) activity.collector.setTargetPackage(pkg);
                activity.startMonitoring();
                activity.showToast("已锁定前台: " + pkg);
                return;
            }
            default: {
                MonitorService service = (MonitorService) target;
                service.recording = false;
                if (service.overlayView != null) {
                    service.overlayView.traceLabel = "TRACE";
                    service.overlayView.traceRecording = false;
                    service.overlayView.invalidate();
                }
                service.showToast(((TraceResult) value).message);
            }
        }
    }
}
