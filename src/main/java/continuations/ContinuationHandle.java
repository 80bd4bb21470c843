package continuations;

/** What a suspending block resumes when it ends. */
public interface ContinuationHandle {
}
