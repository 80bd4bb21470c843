package app.listeners;

import android.content.DialogInterface;

import com.android.perfmonitor.ShizukuGrantActivity;

/**
 * Answer to a permission request dialog. Kind 0 replies granted and any other kind replies denied.
 * Both then finish the activity, passing the ids and request code through unchanged.
 */
public final class GrantClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ShizukuGrantActivity activity;
    public final int userId;
    public final int processId;
    public final int requestCode;

    public GrantClickListener(ShizukuGrantActivity shizukuGrantActivity, int i, int i2, int i3, int kind) {
        this.kind = kind;
        this.activity = shizukuGrantActivity;
        this.userId = i;
        this.processId = i2;
        this.requestCode = i3;
    }

    public final void onClick(DialogInterface dialog, int which) {
        int i = this.requestCode;
        int i2 = this.processId;
        int i3 = this.userId;
        ShizukuGrantActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                activity.dispatchPermissionReply(i3, i2, i, true);
                activity.finish();
                return;
            default:
                activity.dispatchPermissionReply(i3, i2, i, false);
                activity.finish();
                return;
        }
    }
}
