package app.listeners;

import android.content.ContextWrapper;

import com.android.perfmonitor.MainActivity;
import com.android.perfmonitor.service.MonitorService;

/**
 * Pairs a context wrapper with an index. Both are fixed at construction. As a capture-state
 * listener, index 0 refreshes MainActivity's buttons and charts, index 1 redraws the overlay.
 */
public final class ContextHolder implements Runnable {
    public final int index;
    public final ContextWrapper wrapper;

    public ContextHolder(ContextWrapper wrapper, int index) {
        this.index = index;
        this.wrapper = wrapper;
    }

    @Override
    public final void run() {
        if (index == 0) {
            MainActivity activity = (MainActivity) wrapper;
            activity.mainHandler.post(new MainTask(activity, 1));
        } else {
            MonitorService service = (MonitorService) wrapper;
            service.mainHandler.post(new app.perfmon.overlay.MonitorTask(service, 2));
        }
    }
}
