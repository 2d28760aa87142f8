package state;

/**
 * Listener of a single state model, told the key of each change.
 */
public interface StateListener {
    /**
     * reason is the key of the change, not text meant for users.
     */
    void onStateChanged(String reason);
}
