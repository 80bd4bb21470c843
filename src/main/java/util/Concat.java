/*
 * Builds head, then the int in decimal, then tail: ("a", 5, "b") gives "a5b".
 */
package util;

public final class Concat {
    private Concat() {
    }

    public static String of(String head, int value, String tail) {
        return head + value + tail;
    }
}
