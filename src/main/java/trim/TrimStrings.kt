package trim

import trimresources.R

/**
 * The texts of the video trim tool.
 */
object TrimStrings {
    /**
     * JvmField makes each id a plain static field, read from Java without INSTANCE.
     */
    @JvmField
    val toolTitle = R.string.pesdk_title_videoTrim

    /** The current time: minutes and seconds. */
    @JvmField
    val startTimeFormat = R.string.imgly_trim_start_time_format

    /** The trimmed length: minutes and seconds. */
    @JvmField
    val endTimeFormat = R.string.imgly_trim_end_time_format
}
