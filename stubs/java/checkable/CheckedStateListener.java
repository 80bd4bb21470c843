package checkable;

/** Stand-in for the Material chip's internal checked-state listener type. */
public interface CheckedStateListener {
}
