/*
 * Runnable with two unrelated jobs chosen by which constructor made it. Kind 0 shows the
 * export-complete dialog. The dialog lists the sample count, both exports' display paths and the
 * private copy's directory, with a copy-path button and, when at least one export has a Uri, a
 * share button. Kind 1 acts as the discovery timeout: if the flag is still unset, it claims it,
 * stops the mDNS instance and reports that the service type was not found. The generic fields hold
 * different types per kind, and each branch casts them back.
 */
package app.listeners;

import android.net.Uri;

import com.android.perfmonitor.MainActivity;
import com.android.perfmonitor.WirelessActivateActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import alert.DialogParams;
import dialogs.AppDialogBuilder;
import moe.shizuku.manager.adb.AdbMdns;
import runtime.Checks;
import runtime.ValueHolder;
import capture.SampleStore;
import shared.ExportResult;

public final class ExportTask implements Runnable {
    /**
     * 0 for the export dialog, 1 for the discovery timeout; the four fields below take different
     * meanings per kind.
     */
    public final int kind;
    public final Object target;
    public final Serializable file;
    public final Object resultA;
    public final Object resultB;

    public ExportTask(MainActivity mainActivity, File file, File file2, ExportResult exportResult, ExportResult exportResult2) {
        this.kind = 0;
        this.target = mainActivity;
        this.file = file;
        this.resultA = exportResult;
        this.resultB = exportResult2;
    }

    public ExportTask(boolean[] fired, ValueHolder holder, WirelessActivateActivity wirelessActivateActivity, String serviceType) {
        this.kind = 1;
        this.target = fired;
        this.file = holder;
        this.resultA = wirelessActivateActivity;
        this.resultB = serviceType;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                StringBuilder sb = new StringBuilder("已导出 ");
                SampleStore store = SampleStore.INSTANCE;
                int size;
                // The size is read while holding the SampleStore monitor, so it reflects one
                // consistent state of the sample list.
                synchronized (store) {
                    size = store.samples.size();
                }
                sb.append(size);
                sb.append(" 个采样点\n\n文件管理器可见：\n  ");
                ExportResult exportResult = (ExportResult) this.resultA;
                sb.append(exportResult.displayPath);
                sb.append("\n  ");
                ExportResult exportResult2 = (ExportResult) this.resultB;
                sb.append(exportResult2.displayPath);
                sb.append("\n\n应用私有副本（adb pull 用）：\n  ");
                // In kind 0 the file field is the app-private File; its parent directory is shown
                // here and later copied by the positive button.
                File exportedFile = (File) this.file;
                sb.append(exportedFile.getParent());
                String summary = sb.toString();
                AppDialogBuilder dialog = new AppDialogBuilder(activity);
                DialogParams params = dialog.params;
                params.title = "导出完成";
                params.message = summary;
                ExportClickListener copyListener = new ExportClickListener(activity, exportedFile, 0);
                params.positiveLabel = "复制路径";
                params.positiveListener = copyListener;
                params.negativeLabel = "关闭";
                params.negativeListener = null;
                // Only non-null Uris are collected. When both are null the list stays empty and
                // the dialog gets no share button.
                ArrayList uris = new ArrayList();
                Uri uri = exportResult.uri;
                if (uri != null) {
                    uris.add(uri);
                }
                Uri uri2 = exportResult2.uri;
                if (uri2 != null) {
                    uris.add(uri2);
                }
                if (!uris.isEmpty()) {
                    ExportClickListener shareListener = new ExportClickListener(activity, uris, 1);
                    DialogParams shareParams = dialog.params;
                    shareParams.neutralLabel = "分享";
                    shareParams.neutralListener = shareListener;
                }
                dialog.create().show();
                return;
            default:
                boolean[] fired = (boolean[]) this.target;
                ValueHolder holder = (ValueHolder) this.file;
                WirelessActivateActivity activity2 = (WirelessActivateActivity) this.resultA;
                String type = (String) this.resultB;
                // If the discovery observer already set the flag, this timeout does nothing.
                // Otherwise, setting it here keeps a later discovery that uses the same array from
                // calling back.
                if (!fired[0]) {
                    fired[0] = true;
                    AdbMdns mdns = (AdbMdns) holder.value;
                    if (mdns != null) {
                        mdns.stop();
                    }
                    // For the pairing service type, the message adds a hint that the pairing-code
                    // dialog must be open; other types get no hint.
                    String pairHint = Checks.areEqual(type, "_adb-tls-pairing._tcp") ? "，且配对码对话框正开着" : "";
                    activity2.showStatus("未发现 " + type + " 服务。请确认无线调试已打开" + pairHint);
                    return;
                }
                return;
        }
    }
}
