package x;

import java.util.HashMap;

/**
 * Stand-in for a constraint of the layout library that MotionState.loadFrom reads: its motion and
 * its custom attributes by name. Only the fields that the code reads.
 */
public class g_2 {
    public i_2 c = new i_2();
    public HashMap<String, a_2> f = new HashMap<>();
}
