/*
 * Opens ActivationGuideActivity from MainActivity whichever dialog button it is attached to,
 * because the button index is ignored.
 */
package app.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.perfmonitor.ActivationGuideActivity;
import com.android.perfmonitor.MainActivity;

/**
 * 弹窗监听。
 */
public final class GuideDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public GuideDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Context context = this.activity;
        context.startActivity(new Intent(context, ActivationGuideActivity.class));
    }
}
