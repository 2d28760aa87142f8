package trim

import trimresources.R

/**
 * The ids of the views of the video trim panel.
 */
object TrimIds {
    /**
     * JvmField makes each id a static field for Java.
     */
    @JvmField
    val startTimeLabel = R.id.imgly_trim_start_time

    @JvmField
    val endTimeLabel = R.id.imgly_trim_end_time

    @JvmField
    val trimSlider = R.id.imgly_trim_slider

    @JvmField
    val playToggle = R.id.imgly_trim_play_toggle
}
