/*
 * Passes every Shizuku permission result to the main thread as MainTask action 3, which refreshes
 * the status whatever the request code or grant result.
 */
package app.listeners;

import com.android.perfmonitor.MainActivity;

import rikka.shizuku.Shizuku;

/**
 * Shizuku权限监听。
 */
public final class ShizukuPermissionListener implements Shizuku.OnRequestPermissionResultListener {
    public final MainActivity activity;

    public ShizukuPermissionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRequestPermissionResult(int requestCode, int grantResult) {
        MainActivity activity = this.activity;
        activity.mainHandler.post(new MainTask(activity, 3));
    }
}
