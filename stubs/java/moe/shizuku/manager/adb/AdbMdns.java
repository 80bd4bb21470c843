package moe.shizuku.manager.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import androidx.lifecycle.Observer;

/**
 * Stand-in for the Shizuku manager's adb mDNS search (outside code, not served here). Real
 * NsdManager discovery of the service type; each found service is resolved and its port handed
 * to the observer.
 */
public class AdbMdns {
    private final NsdManager nsdManager;
    private final String serviceType;
    private final Observer<Integer> observer;
    private boolean running;

    private final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String type) {
        }

        @Override
        public void onDiscoveryStopped(String type) {
        }

        @Override
        public void onStartDiscoveryFailed(String type, int errorCode) {
        }

        @Override
        public void onStopDiscoveryFailed(String type, int errorCode) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            // one resolve listener per service: NsdManager refuses to reuse a listener
            nsdManager.resolveService(info, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    observer.onChanged(serviceInfo.getPort());
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
        }
    };

    public AdbMdns(Context context, String serviceType, Observer<Integer> observer) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.serviceType = serviceType;
        this.observer = observer;
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public synchronized void stop() {
        // stopping a listener that is not discovering throws, so only a running search stops
        if (!running) return;
        running = false;
        nsdManager.stopServiceDiscovery(discoveryListener);
    }
}
