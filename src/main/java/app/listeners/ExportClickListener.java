/*
 * Handles the buttons of the export-complete dialog, choosing behaviour by the action code. Action
 * 0 copies the parent directory of the payload File to the clipboard and shows a toast. Any other
 * action sends the payload list of Uris through a SEND_MULTIPLE share chooser. The payload type
 * must match the action, or the cast fails.
 */
package app.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.perfmonitor.MainActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public final class ExportClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Serializable payload;

    public ExportClickListener(MainActivity activity, Serializable payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    public final void onClick(DialogInterface dialog, int which) {
        Serializable payload = this.payload;
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                ((ClipboardManager) activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("path", ((File) payload).getParent()));
                activity.showToast("私有目录路径已复制");
                return;
            default:
                Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                // A wildcard MIME type is used because the list can hold Uris of different
                // exported files.
                intent.setType("*/*");
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", (ArrayList) payload);
                // Lets the chosen app read the shared content Uris.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(intent, "分享导出文件"));
                return;
        }
    }
}
