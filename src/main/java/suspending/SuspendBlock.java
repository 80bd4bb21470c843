/*
 * Abstract base for a suspendable block. Subclasses put their body in invokeSuspend, and the
 * completion handle passed to the constructor stays in a final field. The base create always
 * throws UnsupportedOperationException, so a block can be bound to a scope only through a subclass
 * that overrides create.
 */
package suspending;

import continuations.ContinuationHandle;

/** A block that runs its body in invokeSuspend; create binds a fresh copy to a scope. */
public abstract class SuspendBlock implements ContinuationHandle {
    public final ContinuationHandle completion;

    public SuspendBlock(ContinuationHandle completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    public ContinuationHandle create(Object scope, ContinuationHandle completion) {
        throw new UnsupportedOperationException("create not implemented");
    }
}
