package app.snap

import resources.R

/**
 * The colours of the snapping guides, as colour resources.
 */
object GuideColors {
    /** The line a sprite snapped to. */
    @JvmField
    val GUIDE_COLOR = R.color.imgly_snap_guide_color

    /** The line through a sprite that snapped to an angle. */
    @JvmField
    val ROTATION_COLOR = R.color.imgly_snap_rotation_color

    /** The outline of a sprite whose edge snapped. */
    @JvmField
    val BOUNDS_COLOR = R.color.imgly_snap_bounds_color
}
