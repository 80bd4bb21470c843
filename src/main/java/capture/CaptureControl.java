/*
 * Process-wide capture state held in static volatile fields and changed only through synchronized
 * methods, so transitions never interleave. Pause and resume act only from the matching state,
 * while start always resets. Listeners run on the thread that made the change, while the class
 * lock is still held.
 */
package capture;

import java.util.concurrent.CopyOnWriteArrayList;

/** Capture session state: 1 stopped, 2 capturing, 3 paused. Every change runs each listener. */
public final class CaptureControl {
    public static volatile int state = 1;
    public static volatile int dataVersion;
    public static volatile int sessionId;
    public static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    private CaptureControl() {
    }

    /** Starts a new session: the store is cleared, the data version and session id move on. */
    public static synchronized void startCapture() {
        SampleStore.INSTANCE.clear();
        state = 2;
        // Both counters rise by one on every start; pause, resume and stop leave them unchanged.
        dataVersion++;
        sessionId++;
        notifyListeners();
    }

    public static synchronized void pauseCapture() {
        if (state == 2) {
            state = 3;
            notifyListeners();
        }
    }

    public static synchronized void resumeCapture() {
        if (state == 3) {
            state = 2;
            notifyListeners();
        }
    }

    /** Ends the session; its data stays for export. */
    public static synchronized void stopCapture() {
        state = 1;
        notifyListeners();
    }

    private static void notifyListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
