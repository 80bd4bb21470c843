package common;

import com.android.perfmonitor.service.MonitorService;

import zennelio.chart.ActionListener;

/** The overlay's action listener, holding the service that runs the actions. */
public final class ServiceHolder implements ActionListener {
    public final MonitorService service;

    public ServiceHolder(MonitorService service) {
        this.service = service;
    }
}
