package continuations;

import java.io.Closeable;

public final class Closeables {
    private Closeables() {
    }

    /** Closes, keeping a failure of close as suppressed by the original cause. */
    public static void closeWithCause(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable t) {
            if (cause != null) cause.addSuppressed(t);
        }
    }
}
