package revert;

/**
 * A value that makes its own snapshot for the undo history and can be put back to one.
 */
public interface Revertible {
    Object createRevertState();

    /**
     * state is a value returned by createRevertState; its type is up to the implementation.
     */
    void revertTo(Object state);
}
