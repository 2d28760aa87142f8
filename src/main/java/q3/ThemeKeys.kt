package q3

/**
 * The switches of a trim slider's [ThemeReader]: each key is on or off.
 */
object ThemeKeys {
    /** The times of the range's ends are written above it. */
    const val SHOW_TIME_LABELS = "trim_show_time_labels"

    /** The selected range is filled with its own background colour. */
    const val WRAPPED_BACKGROUND_COLOR = "trim_wrapped_background_color"

    /** The whole timeline is filled with the background colour. */
    const val BACKGROUND_COLOR = "trim_background_color"

    /** The audio wave is drawn under the range; the slider draws no wave, so this changes nothing. */
    const val SHOW_AUDIO_WAVE = "trim_show_audio_wave"

    /** A drag may zoom over the visible range; the slider has no zoom, so this changes nothing. */
    const val TRIM_OVERWRITE_ZOOM_OVER_ENABLED = "trim_overwrite_zoom_over_enabled"
}
