/*
 * Routes a CompoundButton check change by the kind code given at construction. Kinds 0 and 1 cast
 * the held callback to MainActivity and restart monitoring, with kind 0 refreshing the status
 * first. Any other kind treats the callback as a Chip: it updates the chip's CheckableGroup, then
 * forwards the event to the chip's own listener.
 */
package app.listeners;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.android.perfmonitor.MainActivity;
import com.google.android.material.chip.Chip;

import checkable.CheckableGroup;
import checkable.CheckedStateListener;
import shared.GroupCheckedCallback;

public final class ChipCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final KeyEvent.Callback view;
    public final int kind;

    public ChipCheckListener(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.view = callback;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        KeyEvent.Callback view = this.view;
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) view;
                activity.updateStatus();
                activity.startMonitoring();
                return;
            case 1:
                ((MainActivity) view).startMonitoring();
                return;
            default:
                Chip chip = (Chip) view;
                CheckedStateListener listener = chip.onCheckedChangeListenerInternal;
                if (listener != null) {
                    CheckableGroup group = ((GroupCheckedCallback) listener).group;
                    // Checking asks the group to check this chip. Unchecking passes the group's
                    // selectionRequired flag, so the group decides whether the last checked chip
                    // may be cleared. A group notification goes out only when the call returns
                    // true.
                    boolean changed = isChecked ? group.check(chip) : group.uncheck(chip, group.selectionRequired);
                    if (changed) {
                        group.notifyCheckedChanged();
                    }
                }
                // The chip's own listener runs after the group update, so it runs against the
                // group's new state.
                CompoundButton.OnCheckedChangeListener compoundButtonListener = chip.onCheckedChangeListener;
                if (compoundButtonListener != null) {
                    compoundButtonListener.onCheckedChanged(buttonView, isChecked);
                }
                return;
        }
    }
}
