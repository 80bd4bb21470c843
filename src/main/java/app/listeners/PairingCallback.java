/*
 * Receives a discovered pairing port as an Integer and shows a pairing status with that port. It
 * then launches a PairingCoroutine on the activity's scope with the port, the entered pairing code
 * and the ADB key. WirelessActionCallback creates it only after checking that the key exists and
 * the code has at least six characters.
 */
package app.listeners;

import com.android.perfmonitor.WirelessActivateActivity;

import core.UnitValue;
import coroutines.CoroutineLauncher;
import functions.Func1;
import moe.shizuku.manager.adb.AdbKey;
import util.Concat;

public final class PairingCallback implements Func1 {
    public final AdbKey key;
    public final String code;
    public final WirelessActivateActivity activity;

    public PairingCallback(WirelessActivateActivity activity, String code, AdbKey key) {
        this.activity = activity;
        this.code = code;
        this.key = key;
    }

    @Override
    public final Object invoke(Object discoveredPort) {
        int port = ((Integer) discoveredPort).intValue();
        String status = Concat.of("配对中(端口 ", port, ")…");
        WirelessActivateActivity activity = this.activity;
        activity.showStatus(status);
        PairingCoroutine coroutine = new PairingCoroutine(port, this.code, this.key, activity, null);
        CoroutineLauncher.launch(activity.scope, coroutine);
        return UnitValue.INSTANCE;
    }
}
