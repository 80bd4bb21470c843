package com.android.perfmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import rikka.shizuku.Shizuku;

import app.listeners.GrantClickListener;

/**
 * 内置 Shizuku 服务的授权确认入口：本 app 自身直接允许，其他应用弹窗询问。
 */
public class ShizukuGrantActivity extends Activity {
    /**
     * 把授权结果回传给 Shizuku 服务；失败时提示到激活引导重新启动服务。
     */
    public final void dispatchPermissionReply(final int uid, final int pid, final int requestCode, final boolean allowed) {
        try {
            Bundle result = new Bundle();
            result.putBoolean("shizuku:request-permission-reply-allowed", allowed);
            // 非一次性授权
            result.putBoolean("shizuku:request-permission-reply-is-onetime", false);
            Shizuku.dispatchPermissionConfirmationResult(uid, pid, requestCode, result);
        } catch (Throwable t) {
            Log.e("ZenneLio/Grant", "dispatchPermissionConfirmationResult failed", t);
            Toast.makeText(ShizukuGrantActivity.this,
                    "授权失败：" + t.getClass().getSimpleName() + " " + t.getMessage()
                            + "\n内置服务可能是旧版本残留，请到激活引导重新启动", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras default to -1, and that value is forwarded unchanged to the reply.
        final int uid = this.getIntent().getIntExtra("uid", -1);
        final int pid = this.getIntent().getIntExtra("pid", -1);
        final int requestCode = this.getIntent().getIntExtra("requestCode", -1);

        // 本 app 自己的请求直接允许
        if (uid == android.os.Process.myUid()) {
            dispatchPermissionReply(uid, pid, requestCode, true);
            finish();
            return;
        }

        final ApplicationInfo applicationInfo = this.getIntent().getParcelableExtra("applicationInfo");
        // A missing applicationInfo extra falls back to a generic label in the prompt.
        CharSequence appName = applicationInfo != null ? this.getPackageManager().getApplicationLabel(applicationInfo) : "此应用";

        // Because the dialog is not cancelable, it closes only through allow or deny. Both
        // listeners get the same uid, pid and requestCode and differ only by the final 0 or 1.
        new AlertDialog.Builder(ShizukuGrantActivity.this).setTitle("Shizuku 授权").setMessage("允许 " + appName + " 使用 ZenneLio 内置的 Shizuku 服务（shell 权限）？").setCancelable(false).setPositiveButton("允许", new GrantClickListener(ShizukuGrantActivity.this, uid, pid, requestCode, 0)).setNegativeButton("拒绝", new GrantClickListener(ShizukuGrantActivity.this, uid, pid, requestCode, 1)).show();
    }
}
