/*
 * Receives a discovered port as an Integer and shows a connecting status that includes the port.
 * It then launches a ShellSessionCoroutine on the activity's scope to connect to that port with
 * the stored ADB key.
 */
package app.listeners;

import com.android.perfmonitor.WirelessActivateActivity;

import core.UnitValue;
import coroutines.CoroutineLauncher;
import functions.Func1;
import moe.shizuku.manager.adb.AdbKey;
import util.Concat;

public final class ConnectCallback implements Func1 {
    public final AdbKey key;
    public final WirelessActivateActivity activity;

    public ConnectCallback(WirelessActivateActivity activity, AdbKey key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final Object invoke(Object discoveredPort) {
        // The argument must be an Integer; any other type fails this cast.
        int port = ((Integer) discoveredPort).intValue();
        String status = Concat.of("连接中(端口 ", port, ")…");
        WirelessActivateActivity activity = this.activity;
        activity.showStatus(status);
        ShellSessionCoroutine coroutine = new ShellSessionCoroutine(port, this.key, activity, null);
        CoroutineLauncher.launch(activity.scope, coroutine);
        return UnitValue.INSTANCE;
    }
}
