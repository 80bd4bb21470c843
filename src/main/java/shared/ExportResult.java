/*
 * Immutable pair: the constructor sets both fields once and nothing changes them afterwards.
 */
package shared;

import android.net.Uri;

/** Where an exported file can be seen, and its content Uri when it has one. */
public final class ExportResult {
    public final String displayPath;
    public final Uri uri;

    public ExportResult(String displayPath, Uri uri) {
        this.displayPath = displayPath;
        this.uri = uri;
    }
}
