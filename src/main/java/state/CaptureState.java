/*
 * ordinalOf applies a fixed offset with no range check, so an input of 0 gives -1.
 */
package state;

public final class CaptureState {
    private CaptureState() {
    }

    /** Capture state 1, 2, 3 as ordinal 0, 1, 2. */
    public static int ordinalOf(int state) {
        return state - 1;
    }
}
