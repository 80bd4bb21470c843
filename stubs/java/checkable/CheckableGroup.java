package checkable;

import android.widget.CompoundButton;

import java.util.LinkedHashSet;

/**
 * Stand-in for the Material chip group's internal checkable group: with single selection, checking
 * one button unchecks the others; with selectionRequired, the last checked one stays checked.
 */
public class CheckableGroup {
    public final LinkedHashSet<CompoundButton> buttons = new LinkedHashSet<>();
    public final LinkedHashSet<CompoundButton> checked = new LinkedHashSet<>();
    public boolean singleSelection = true;
    public boolean selectionRequired;
    public Runnable onCheckedChanged;

    /** True when the checked set changed. */
    public boolean check(CompoundButton button) {
        if (!checked.add(button)) return false;
        if (singleSelection) {
            for (CompoundButton other : buttons.toArray(new CompoundButton[0])) {
                if (other != button && checked.remove(other)) other.setChecked(false);
            }
        }
        return true;
    }

    /** True when the checked set changed; a required selection keeps its last button checked. */
    public boolean uncheck(CompoundButton button, boolean selectionRequired) {
        if (!checked.contains(button)) return false;
        if (selectionRequired && checked.size() == 1) {
            button.setChecked(true);
            return false;
        }
        checked.remove(button);
        return true;
    }

    public void notifyCheckedChanged() {
        if (onCheckedChanged != null) onCheckedChanged.run();
    }
}
