package app.listeners;

import com.android.perfmonitor.WirelessActivateActivity;

import base.ResultChecks;
import continuations.Closeables;
import continuations.ContinuationHandle;
import core.FailureResult;
import core.ResultSupport;
import core.UnitValue;
import coroutines.Scope;
import functions.Func2;
import moe.shizuku.manager.adb.AdbKey;
import moe.shizuku.manager.adb.AdbPairingClient;
import suspending.SuspendBlock;

/**
 * Pairs with local adb on the discovered pairing port using the code and key. Success is recorded
 * as "paired_ok" in the adb prefs; the result, or the failure, is shown in the status.
 */
public final class PairingCoroutine extends SuspendBlock implements Func2 {
    public final String code;
    public final AdbKey key;
    public final int port;
    public Object scope;
    public final WirelessActivateActivity activity;

    public PairingCoroutine(int i, String str, AdbKey adbKey, WirelessActivateActivity wirelessActivateActivity, ContinuationHandle continuation) {
        super(continuation);
        this.port = i;
        this.code = str;
        this.key = adbKey;
        this.activity = wirelessActivateActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object bVar;
        WirelessActivateActivity wirelessActivateActivity = this.activity;
        ResultChecks.throwOnFailure(obj);
        Scope coroutineScope = (Scope) this.scope;
        // Any throwable from building, pairing or closing becomes a FailureResult, so it ends in
        // the error status instead of escaping.
        try {
            AdbPairingClient pairingClient = new AdbPairingClient("127.0.0.1", this.port, this.code, this.key);
            boolean paired;
            try {
                paired = pairingClient.start();
            } catch (Throwable th) {
                // close the client, keeping the original failure as the cause
                Closeables.closeWithCause(pairingClient, th);
                throw th;
            }
            pairingClient.close();
            bVar = Boolean.valueOf(paired);
        } catch (Throwable th) {
            bVar = new FailureResult(th);
        }
        if (!(bVar instanceof FailureResult)) {
            // false: the peer did not accept the exchange, which means a wrong or expired code
            if (((Boolean) bVar).booleanValue()) {
                wirelessActivateActivity.getAdbPrefs().edit().putBoolean("paired_ok", true).apply();
                wirelessActivateActivity.showStatus("✅ 配对成功，现在点【连接并启动内置服务】");
            } else {
                wirelessActivateActivity.showStatus("❌ 配对失败：配对码错误或已过期");
            }
        }
        Throwable failure = ResultSupport.exceptionOrNull(bVar);
        if (failure != null) {
            wirelessActivateActivity.showStatus("❌ 配对失败：".concat(WirelessActivateActivity.describePairingError(wirelessActivateActivity, failure)));
        }
        return UnitValue.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Builds a fresh instance bound to the given scope and runs its body directly with Unit as
        // input.
        PairingCoroutine coroutine = (PairingCoroutine) create((Scope) obj, (ContinuationHandle) obj2);
        UnitValue unit = UnitValue.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final ContinuationHandle create(Object obj, ContinuationHandle continuation) {
        PairingCoroutine coroutine = new PairingCoroutine(this.port, this.code, this.key, this.activity, continuation);
        // The scope is attached after construction because the constructor does not take it.
        coroutine.scope = obj;
        return coroutine;
    }
}
