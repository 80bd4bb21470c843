package app.listeners;

import android.content.ContextWrapper;

/**
 * Pairs a context wrapper with an index. Both are fixed at construction.
 */
public final class ContextHolder {
    public final int index;
    public final ContextWrapper wrapper;

    public ContextHolder(ContextWrapper wrapper, int index) {
        this.index = index;
        this.wrapper = wrapper;
    }
}
