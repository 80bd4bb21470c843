/*
 * Handles a tap in the app picker dialog. It reads the package from the tapped row, turns off
 * foreground following to lock monitoring to that package, starts monitoring and closes the
 * dialog.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.android.perfmonitor.MainActivity;

import android.app.AlertDialog;

import java.util.ArrayList;

/**
 * 选择目标应用。
 */
public final class AppPickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final ArrayList items;
    public final AlertDialog dialog;

    public AppPickListener(MainActivity activity, ArrayList showing, AlertDialog dlg) {
        this.activity = activity;
        this.items = showing;
        this.dialog = dlg;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        MainActivity activity = this.activity;

        String pkg;
        if (position < 0 || position >= this.items.size())
            return;
        // Each row is a {label, package} pair, so index 1 is the package name. The list is the
        // same object given to SearchFilterWatcher, so the position is read against whatever it
        // holds at click time.
        pkg = ((String[]) this.items.get(position))[1];
        activity.targetPackageInput.setText(pkg);
        if (activity.collector != null) activity.collector.setTargetPackage(pkg);
        activity.followForegroundSwitch.setChecked(false);
        activity.startMonitoring();
        activity.showToast("\u5df2\u9501\u5b9a: " + pkg);
        this.dialog.dismiss();
    }
}
