package coroutines;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A worker for an activity's background blocks; cancel ends it with the activity. */
public final class Scope {
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void cancel() {
        worker.shutdownNow();
    }
}
