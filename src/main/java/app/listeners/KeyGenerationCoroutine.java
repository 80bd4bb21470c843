/*
 * Suspend block that the activity's onCreate launches: it builds an AdbKey from the activity's adb
 * prefs under the name "perfmonitor", stores it on the activity, and reports either readiness,
 * with the pairing state read from the prefs, or the failure. Errors from construction are wrapped
 * as a FailureResult, so both outcomes pass through one success branch and one failure branch.
 * create copies the activity into a new instance bound to a scope, and invoke runs that copy's
 * body.
 */
package app.listeners;

import com.android.perfmonitor.WirelessActivateActivity;

import base.ResultChecks;
import continuations.ContinuationHandle;
import core.FailureResult;
import core.ResultSupport;
import core.UnitValue;
import coroutines.Scope;
import functions.Func2;
import moe.shizuku.manager.adb.AdbKey;
import suspending.SuspendBlock;

/**
 * Loads the adb key from the adb prefs, or makes and stores one, and hands it to the activity. The
 * ready status says whether this key has paired before; a failure shows its reason.
 */
public final class KeyGenerationCoroutine extends SuspendBlock implements Func2 {
    public Object scope;
    public final WirelessActivateActivity activity;

    public KeyGenerationCoroutine(WirelessActivateActivity activity, ContinuationHandle continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object outcome;
        WirelessActivateActivity wirelessActivateActivity = this.activity;
        // A resume that carries a failure is rethrown here, before any key work starts.
        ResultChecks.throwOnFailure(result);
        // Making a key takes a moment, which is why this runs on the scope's worker.
        try {
            outcome = new AdbKey(wirelessActivateActivity.getAdbPrefs(), "perfmonitor");
        } catch (Throwable th) {
            outcome = new FailureResult(th);
        }
        if (!(outcome instanceof FailureResult)) {
            wirelessActivateActivity.adbKey = (AdbKey) outcome;
            // paired_ok is the flag PairingCoroutine sets after a successful pairing; a prefs file
            // without it reads as not paired.
            boolean paired = wirelessActivateActivity.getAdbPrefs().getBoolean("paired_ok", false);
            wirelessActivateActivity.showStatus(paired ? "✅ 密钥已就绪（已配对过），可直接点【连接并启动内置服务】" : "✅ 密钥已就绪，尚未配对：请先用配对码配对");
        }
        Throwable failure = ResultSupport.exceptionOrNull(outcome);
        if (failure != null) {
            wirelessActivateActivity.showStatus("❌ 密钥生成失败：" + failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
        return UnitValue.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Builds a fresh instance bound to the given scope and runs its body directly with Unit as
        // input.
        KeyGenerationCoroutine coroutine = (KeyGenerationCoroutine) create((Scope) scope, (ContinuationHandle) continuation);
        UnitValue unit = UnitValue.INSTANCE;
        // The body's own result is dropped; invoke always returns Unit.
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final ContinuationHandle create(Object scope, ContinuationHandle continuation) {
        KeyGenerationCoroutine coroutine = new KeyGenerationCoroutine(this.activity, continuation);
        // The scope is attached after construction because the constructor does not take it.
        coroutine.scope = scope;
        return coroutine;
    }
}
