/*
 * Converts the input with toString and then applies String.trim, so the result is always a String.
 */
package text;

public final class TextOps {
    private TextOps() {
    }

    /** Drops leading and trailing whitespace. */
    public static CharSequence trim(CharSequence s) {
        return s.toString().trim();
    }
}
