package common;

public final class TraceResult {
    public final boolean ok;
    public final String message;

    public TraceResult(boolean ok, String message) {
        this.ok = ok;
        this.message = message;
    }
}
