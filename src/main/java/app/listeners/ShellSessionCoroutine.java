/*
 * Coroutine body that connects an AdbClient to the given port on the loopback address with the
 * stored key and runs the activity's starter command. Output is gathered through OutputAppender,
 * trimmed and cut to its last 300 characters; an empty result gets a fixed success message. Any
 * failure while connecting, running or closing becomes a FailureResult and is shown through
 * describePairingError. invoke creates a fresh copy bound to the given scope and continuation and
 * runs it directly.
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
import moe.shizuku.manager.adb.AdbClient;
import moe.shizuku.manager.adb.AdbKey;
import suspending.SuspendBlock;
import text.TextOps;

public final class ShellSessionCoroutine extends SuspendBlock implements Func2 {
    public final AdbKey key;
    public final int port;
    public Object scope;
    public final WirelessActivateActivity activity;

    public ShellSessionCoroutine(int port, AdbKey key, WirelessActivateActivity activity, ContinuationHandle continuation) {
        super(continuation);
        this.port = port;
        this.key = key;
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object outcome;
        WirelessActivateActivity wirelessActivateActivity = this.activity;
        // A failed resume result is rethrown here, before any connection is made.
        ResultChecks.throwOnFailure(result);
        try {
            StringBuilder sb = new StringBuilder();
            AdbClient adbClient = new AdbClient("127.0.0.1", this.port, this.key);
            // On failure the client is closed with the error attached, and the original error is
            // rethrown to the outer catch; on success it is closed normally afterwards.
            try {
                adbClient.connect();
                adbClient.shellCommand(WirelessActivateActivity.starterCommand(wirelessActivateActivity), new OutputAppender(sb));
            } catch (Throwable th) {
                // close the client, keeping the original failure as the cause
                Closeables.closeWithCause(adbClient, th);
                throw th;
            }
            adbClient.close();
            outcome = TextOps.trim(sb.toString()).toString();
        } catch (Throwable th) {
            outcome = new FailureResult(th);
        }
        if (!(outcome instanceof FailureResult)) {
            String output = (String) outcome;
            int length = output.length();
            // Keeps the tail: a 1000-character output becomes substring(700), while shorter
            // outputs stay whole because min caps the cut at the length.
            String substring = output.substring(length - Math.min(length, 300));
            outcome = substring.length() == 0 ? "✅ 已启动内置服务，回主界面点【授权 Shizuku】" : "✅ 已连接，启动器输出：\n".concat(substring);
            wirelessActivateActivity.showStatus((String) outcome);
        }
        // exceptionOrNull yields null for the success string, so this status is shown only for
        // failures.
        Throwable failure = ResultSupport.exceptionOrNull(outcome);
        if (failure != null) {
            wirelessActivateActivity.showStatus("❌ 连接失败：".concat(WirelessActivateActivity.describePairingError(wirelessActivateActivity, failure)));
        }
        return UnitValue.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The copy's invokeSuspend runs synchronously here and its return value is dropped; Unit
        // is returned instead.
        ShellSessionCoroutine coroutine = (ShellSessionCoroutine) create((Scope) scope, (ContinuationHandle) continuation);
        UnitValue unit = UnitValue.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final ContinuationHandle create(Object scope, ContinuationHandle continuation) {
        // Each call copies port, key and activity into a new instance and records the scope on it,
        // leaving this instance unchanged.
        ShellSessionCoroutine coroutine = new ShellSessionCoroutine(this.port, this.key, this.activity, continuation);
        coroutine.scope = scope;
        return coroutine;
    }
}
