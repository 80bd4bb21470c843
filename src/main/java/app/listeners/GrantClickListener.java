/*
 * Answers a Shizuku permission request from a dialog button. Kind 0 dispatches a granted reply and
 * any other kind a denial, both with the stored user id, process id and request code. The activity
 * is then finished.
 */
package app.listeners;

import android.content.DialogInterface;

import com.android.perfmonitor.ShizukuGrantActivity;

public final class GrantClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ShizukuGrantActivity activity;
    public final int userId;
    public final int processId;
    public final int requestCode;

    public GrantClickListener(ShizukuGrantActivity activity, int userId, int processId, int requestCode, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.userId = userId;
        this.processId = processId;
        this.requestCode = requestCode;
    }

    public final void onClick(DialogInterface dialog, int which) {
        ShizukuGrantActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // The reply is dispatched before finish, so it goes out before the activity is
                // torn down.
                activity.dispatchPermissionReply(userId, processId, requestCode, true);
                activity.finish();
                return;
            default:
                activity.dispatchPermissionReply(userId, processId, requestCode, false);
                activity.finish();
                return;
        }
    }
}
