package x;

/**
 * Stand-in for a constraint's motion settings of the layout library: easing name (c), path index
 * (d), draw-path mode (e) and path rotation (g). Only the fields that MotionState reads.
 */
public class i_2 {
    public String c;
    public int d = -1;
    public int e;
    public float g = Float.NaN;
}
