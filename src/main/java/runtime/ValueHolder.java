/*
 * Carries one mutable Object, which callers read or replace directly through the shared holder.
 */
package runtime;

/** A mutable slot shared between callbacks. */
public final class ValueHolder implements java.io.Serializable {
    public Object value;
}
