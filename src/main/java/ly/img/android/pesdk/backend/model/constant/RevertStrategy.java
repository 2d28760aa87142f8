package ly.img.android.pesdk.backend.model.constant;

/**
 * How a settings value is snapshotted for the undo history and put back on revert.
 */
public enum RevertStrategy {
    /** The value is copied through a Parcel. */
    CLONE_REVERT,
    /** The value is immutable and kept as it is. */
    PRIMITIVE,
    /** A list of layer settings, each snapshotted on its own. */
    SETTINGS_LIST_REVERT,
    /** The value is a {@link revert.Revertible}. */
    REVERTIBLE_INTERFACE,
    /** The value is not part of the history. */
    NONE
}
