/*
 * Turns a FailureResult passed in as a resume value back into a thrown exception; any other value
 * passes without effect.
 */
package base;

import core.FailureResult;

public final class ResultChecks {
    private ResultChecks() {
    }

    /** Rethrows the failure a block was resumed with. */
    public static void throwOnFailure(Object result) {
        if (result instanceof FailureResult) {
            Throwable t = ((FailureResult) result).exception;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            // Checked throwables are wrapped, so no throws clause is needed.
            throw new RuntimeException(t);
        }
    }
}
