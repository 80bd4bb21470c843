/*
 * Orders rows by element 0 alone, using compareToIgnoreCase, so "alpha" sorts before "Chess". A
 * row with a null or missing element 0 throws.
 */
package sorting;

import java.util.Comparator;

/** Kind 1 orders {label, package} rows by label, ignoring case. */
public final class LabelComparator implements Comparator<String[]> {
    public final int kind;

    public LabelComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(String[] a, String[] b) {
        return a[0].compareToIgnoreCase(b[0]);
    }
}
