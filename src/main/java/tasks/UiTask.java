/*
 * Runnable that boxes its stored int into an Integer and passes it to the callback's invoke each
 * time run is called, on whichever thread runs it.
 */
package tasks;

import functions.Func1;

/** Hands a value to a callback; posted to the UI thread. */
public final class UiTask implements Runnable {
    public final Func1 callback;
    public final int value;
    public final int kind;

    public UiTask(Func1 callback, int value, int kind) {
        this.callback = callback;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        callback.invoke(Integer.valueOf(value));
    }
}
