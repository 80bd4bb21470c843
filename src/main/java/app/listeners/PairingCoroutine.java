/*
 * Suspend block that runs one pairing attempt against the loopback address on the given port,
 * using the user's code and the activity's key. The outcome is folded into a Boolean or a
 * FailureResult: true stores paired_ok in the adb prefs, while false and failures each show their
 * own status text, the failure text coming from WirelessActivateActivity.describePairingError.
 * create copies port, code, key and activity into a new instance for a scope, and invoke runs that
 * copy's body.
 */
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

    public PairingCoroutine(int port, String code, AdbKey key, WirelessActivateActivity activity, ContinuationHandle continuation) {
        super(continuation);
        this.port = port;
        this.code = code;
        this.key = key;
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object outcome;
        WirelessActivateActivity wirelessActivateActivity = this.activity;
        // A failed resume is rethrown before any socket is opened.
        ResultChecks.throwOnFailure(result);
        // Any throwable from building, pairing or closing becomes a FailureResult, so it ends in
        // the error status instead of escaping.
        try {
            // The pairing port belongs to this device's own adb, so the loopback address is used.
            AdbPairingClient pairingClient = new AdbPairingClient("127.0.0.1", this.port, this.code, this.key);
            boolean paired;
            try {
                paired = pairingClient.start();
            } catch (Throwable th) {
                // close the client, keeping the original failure as the cause
                Closeables.closeWithCause(pairingClient, th);
                // Rethrown after closing, so the outer catch turns it into a FailureResult.
                throw th;
            }
            // A throw from close also lands in the outer catch, so a completed pairing whose close
            // fails is reported as a failure.
            pairingClient.close();
            outcome = Boolean.valueOf(paired);
        } catch (Throwable th) {
            outcome = new FailureResult(th);
        }
        if (!(outcome instanceof FailureResult)) {
            // false: the peer did not accept the exchange, which means a wrong or expired code
            if (((Boolean) outcome).booleanValue()) {
                // apply writes asynchronously; this flag is what KeyGenerationCoroutine reads to
                // report that the key has paired before.
                wirelessActivateActivity.getAdbPrefs().edit().putBoolean("paired_ok", true).apply();
                wirelessActivateActivity.showStatus("✅ 配对成功，现在点【连接并启动内置服务】");
            } else {
                wirelessActivateActivity.showStatus("❌ 配对失败：配对码错误或已过期");
            }
        }
        Throwable failure = ResultSupport.exceptionOrNull(outcome);
        if (failure != null) {
            // Connect refusal, timeout and TLS errors get fixed texts; an SSLException, for
            // instance, gives the TLS handshake message.
            wirelessActivateActivity.showStatus("❌ 配对失败：".concat(WirelessActivateActivity.describePairingError(wirelessActivateActivity, failure)));
        }
        return UnitValue.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Builds a fresh instance bound to the given scope and runs its body directly with Unit as
        // input.
        PairingCoroutine coroutine = (PairingCoroutine) create((Scope) scope, (ContinuationHandle) continuation);
        UnitValue unit = UnitValue.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final ContinuationHandle create(Object scope, ContinuationHandle continuation) {
        PairingCoroutine coroutine = new PairingCoroutine(this.port, this.code, this.key, this.activity, continuation);
        // The scope is attached after construction because the constructor does not take it.
        coroutine.scope = scope;
        return coroutine;
    }
}
