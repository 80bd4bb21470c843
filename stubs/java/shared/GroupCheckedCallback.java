package shared;

import checkable.CheckableGroup;
import checkable.CheckedStateListener;

/** Stand-in for the Material chip's listener that ties a chip to its group. */
public class GroupCheckedCallback implements CheckedStateListener {
    public final CheckableGroup group;

    public GroupCheckedCallback(CheckableGroup group) {
        this.group = group;
    }
}
