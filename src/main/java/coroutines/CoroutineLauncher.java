package coroutines;

import functions.Func2;

public final class CoroutineLauncher {
    private CoroutineLauncher() {
    }

    /** Runs the block off the main thread on the scope's worker; nothing runs once it ended. */
    public static void launch(final Scope scope, final Func2 block) {
        if (scope.worker.isShutdown()) return;
        scope.worker.execute(new Runnable() {
            @Override
            public void run() {
                block.invoke(scope, null);
            }
        });
    }
}
