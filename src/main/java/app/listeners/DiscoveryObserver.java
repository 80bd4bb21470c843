/*
 * Watches an observable port value and acts on the first positive one. It sets the one-element
 * flag array, stops the AdbMdns instance held in the ValueHolder, and posts the callback with the
 * port to the UI thread through a UiTask. ExportTask's kind 1 uses the same flag-and-holder
 * pattern, so when both share an array, whichever sets the flag first wins.
 */
package app.listeners;

import androidx.lifecycle.Observer;

import com.android.perfmonitor.WirelessActivateActivity;

import functions.Func1;
import moe.shizuku.manager.adb.AdbMdns;
import runtime.ValueHolder;
import tasks.UiTask;

public final class DiscoveryObserver implements Observer {
    public final Func1 callback;
    public final WirelessActivateActivity activity;
    public final boolean[] flags;
    public final ValueHolder holder;

    public DiscoveryObserver(boolean[] fired, ValueHolder holder, WirelessActivateActivity activity, Func1 callback) {
        this.flags = fired;
        this.holder = holder;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object discoveredPort) {
        int port = ((Integer) discoveredPort).intValue();
        // Ports of zero or below are ignored. Once flags[0] is set, later values are dropped, so
        // the callback fires at most once per flag array.
        if (port > 0 && !this.flags[0]) {
            this.flags[0] = true;
            AdbMdns mdns = (AdbMdns) this.holder.value;
            if (mdns != null) {
                mdns.stop();
            }
            UiTask task = new UiTask(this.callback, port, 2);
            this.activity.runOnUiThread(task);
        }
    }
}
