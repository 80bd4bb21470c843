package x;

/** Stand-in for a custom attribute of the layout library; b is its type code. */
public class a_2 {
    public int b;
}
