/*
 * Small runtime helpers. One throws IllegalStateException naming a late-set property that was
 * never initialised; the other compares two references null-aware, so two nulls count as equal.
 */
package runtime;

public final class Checks {
    private Checks() {
    }

    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
