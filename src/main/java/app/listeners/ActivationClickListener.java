/*
 * Handles the buttons of the activation guide screen. Each button gets its own instance, and the
 * action code fixed at construction picks the branch in onClick. Code 0 opens the wireless
 * activation screen. Codes 1 and 2 copy a shell command to the clipboard. Code 3 passes the
 * startup script to ActivationTask on a new thread. Any other code opens the system
 * overlay-permission screen for this package.
 */
package app.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.android.perfmonitor.ActivationGuideActivity;
import com.android.perfmonitor.WirelessActivateActivity;

import perf.monitor.RootShell;

/**
 * 按钮点击。
 */
public final class ActivationClickListener implements View.OnClickListener {
    public final int action;
    public final ActivationGuideActivity activity;

    public ActivationClickListener(ActivationGuideActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ActivationGuideActivity activity = this.activity;
        switch (action) {
            case 0:
                // The wireless activation screen is opened only on API 30 (Android R) or newer. On
                // older releases the user gets a toast and the screen stays where it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.startActivity(new Intent(activity, WirelessActivateActivity.class));
                    return;
                } else {
                    Toast.makeText(activity, "\u9700\u8981 Android 11+", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 1:
                ((ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("cmd", activity.getAdbCommand()));
                Toast.makeText(activity, "\u547d\u4ee4\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
                return;
            case 2:
                ((ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("cmd", RootShell.rootCommand(activity)));
                Toast.makeText(activity, "Root \u547d\u4ee4\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
                return;
            case 3:
                /* 后台线程执行启动脚本，结束后回主线程检查服务状态 */
                Toast.makeText(activity, "\u6b63\u5728\u542f\u52a8\u2026", Toast.LENGTH_SHORT).show();
                // The script must run off the main thread because ActivationTask action 0 blocks
                // on the shell call and then sleeps 2.5 s before it reports back.
                new Thread(new ActivationTask(activity, 0)).start();
                return;
            default:
                activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
