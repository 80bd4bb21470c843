/*
 * Button actions of the wireless activation screen, chosen by kind. Kind 0 opens developer
 * settings, 1 starts pairing-service discovery with the entered code, and 2 starts connect-service
 * discovery. Any other kind deletes the stored key and starts generating a new one. Kinds 1 and 2
 * need the activity's adbKey and show a toast instead while it is null; after that the
 * PairingCallback or ConnectCallback takes over with the discovered port.
 */
package app.listeners;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.android.perfmonitor.WirelessActivateActivity;

import core.UnitValue;
import coroutines.CoroutineLauncher;
import functions.Func0;
import moe.shizuku.manager.adb.AdbKey;
import runtime.Checks;
import text.TextOps;

public final class WirelessActionCallback implements Func0 {
    public final WirelessActivateActivity activity;
    public final int kind;

    public WirelessActionCallback(WirelessActivateActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Context context = this.activity;
                // If launching the settings intent throws, the exception is caught and a toast
                // asks the user to open the settings by hand.
                try {
                    context.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
                    return UnitValue.INSTANCE;
                } catch (Exception ignored) {
                    Toast.makeText(context, "请手动进入 设置→开发者选项", Toast.LENGTH_SHORT).show();
                    return UnitValue.INSTANCE;
                }
            case 1:
                WirelessActivateActivity activity = this.activity;
                AdbKey adbKey = activity.adbKey;
                if (adbKey == null) {
                    Toast.makeText(activity, "密钥尚未就绪，请稍候", Toast.LENGTH_SHORT).show();
                } else {
                    EditText codeInput = activity.pairingCodeInput;
                    // A null field means the input view was not set yet; throwUninitialized
                    // reports it by name.
                    if (codeInput == null) {
                        Checks.throwUninitialized("codeInput");
                        throw null;
                    }
                    String code = TextOps.trim(codeInput.getText().toString()).toString();
                    // Only the trimmed length is checked, so "123456" proceeds and "12345" shows
                    // the toast.
                    if (code.length() < 6) {
                        Toast.makeText(activity, "请先填 6 位配对码", Toast.LENGTH_SHORT).show();
                    } else {
                        activity.showStatus("正在发现配对服务…");
                        activity.discoverPairingService("_adb-tls-pairing._tcp", new PairingCallback(activity, code, adbKey));
                    }
                }
                return UnitValue.INSTANCE;
            case 2:
                WirelessActivateActivity activity2 = this.activity;
                AdbKey adbKey3 = activity2.adbKey;
                if (adbKey3 == null) {
                    Toast.makeText(activity2, "密钥尚未就绪，请稍候", Toast.LENGTH_SHORT).show();
                } else {
                    activity2.showStatus("正在发现调试端口…");
                    activity2.discoverPairingService("_adb-tls-connect._tcp", new ConnectCallback(activity2, adbKey3));
                }
                return UnitValue.INSTANCE;
            default:
                WirelessActivateActivity activity3 = this.activity;
                // Both stored entries are removed and the in-memory key is cleared before
                // generation starts, so kinds 1 and 2 show the not-ready toast until a new key is
                // assigned.
                activity3.getAdbPrefs().edit().remove("adbkey").remove("paired_ok").apply();
                activity3.adbKey = null;
                activity3.showStatus("已重置，正在重新生成密钥…");
                CoroutineLauncher.launch(activity3.scope, new KeyGenerationCoroutine(activity3, null));
                return UnitValue.INSTANCE;
        }
    }
}
