/*
 * Adapts the generic TrimSlider so its thumbs edit the start and end of the current sprite layer.
 * Each getter and setter lambda installed in init reads or writes SpriteLayerSettings through
 * LayerListSettings. Values are clamped to the clamped trim range from TrimSettings, and the
 * playhead reads and seeks through VideoState. When the current layer is not a sprite, the setters
 * do nothing and the getters fall back to that trim range.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.widgets

import android.content.Context
import android.util.AttributeSet

import kotlin.math.max
import kotlin.math.min

import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.MathUtils

import q3.ThemeKeys

/**
 * The TrimSlider implementation for the sprite duration tool.
 */
open class TrimSpriteSlider : TrimSlider {
    /**
     * Each lookup runs on first read. trimSettings is already read inside init, so its lookup
     * happens during construction.
     */
    private val layerSettingsLazy = lazy { stateHandler.getStateModel(LayerListSettings::class.java) }
    private val trimSettingsLazy = lazy { stateHandler.getStateModel(TrimSettings::class.java) }
    private val videoStateLazy = lazy { stateHandler.getStateModel(VideoState::class.java) }

    private val layerSettings by layerSettingsLazy
    /**
     * Re-read on every access, so the slider always edits whichever layer is current at that
     * moment.
     */
    private val spriteTrimSettings: SpriteLayerSettings? get() = layerSettings.currentLayer as? SpriteLayerSettings
    private val trimSettings by trimSettingsLazy
    private val videoState by videoStateLazy

    @Suppress("MemberVisibilityCanBePrivate")
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @Suppress("unused")
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        // Turns off the base slider's limit checks; the lambdas below do their own clamping.
        checkLimits = false

        themeReader.setAll(
            ThemeKeys.SHOW_TIME_LABELS to false,
            ThemeKeys.WRAPPED_BACKGROUND_COLOR to true,
            ThemeKeys.BACKGROUND_COLOR to true,
            ThemeKeys.SHOW_AUDIO_WAVE to false
        )

        // The visible window is fixed at construction to the clamped trim range.
        minVisibleTimeInNano = trimSettings.getClampedStartTime()
        maxVisibleTimeInNano = trimSettings.getClampedEndTime()

        // Never reports a start before the trim start: with a sprite start of 1 s and a trim start
        // of 2 s, it returns 2 s.
        getStartTimeInNanoseconds = {
            max(spriteTrimSettings?.startTimeInNano ?: 0L, trimSettings.getClampedStartTime())
        }
        // Example with an end of 5 s, a trim range of 0–10 s and a 40 ms frame: a request for 6 s
        // becomes 5.96 s plus 1 ns, which is clamped to the upper bound of 4 s.
        setStartTimeInNanoseconds = {
            // the start stays at least one second before the end
            spriteTrimSettings?.startTimeInNano = MathUtils.clamp(
                it - singleFrameDuration + 1,
                trimSettings.getClampedStartTime(),
                min(trimSettings.getClampedEndTime(), max(endTimeInNanoseconds - 1000000000L, 0L))
            )
        }

        getCurrentTimeInNanoseconds = { videoState.getPlaybackPosition() }
        // Returns the value clamped to the trim range and requests a seek ending one nanosecond
        // short of the next frame.
        setCurrentTimeInNanoseconds = {
            val clamped = MathUtils.clamp(
                it,
                trimSettings.getClampedStartTime(),
                trimSettings.getClampedEndTime()
            )
            videoState.seekRequestTime =
                (selectedVideo?.toGlobalTime(it) ?: it) + singleFrameDuration - 1
            clamped
        }

        // A missing sprite or a negative end means no end has been set, so the end of the trim
        // range is used.
        getEndTimeInNanoseconds = {
            val spriteEnd = spriteTrimSettings?.endTimeOrDefault ?: -1L
            if (spriteEnd < 0) {
                trimSettings.getClampedEndTime()
            } else {
                // A sprite end of 12 s with a trim end of 10 s reports 10 s.
                min(spriteEnd, trimSettings.getClampedEndTime())
            }
        }

        setStartAndDuration = { timeStart, timeDuration ->
            spriteTrimSettings?.also {
                // Caps the start so the start plus the duration stays within the trim end. With a
                // trim range of 0–10 s, a start of 8 s and a duration of 4 s, the start becomes 6
                // s and the end 10 s.
                val startClamped = MathUtils.clamp(
                    timeStart,
                    trimSettings.getClampedStartTime(),
                    trimSettings.getClampedEndTime() - timeDuration
                )
                // Writes the start before the end, from the same clamped value, so the duration is
                // kept exactly.
                it.startTimeInNano = startClamped
                it.setEndTimeInNano(startClamped + timeDuration)
            }
        }
        // The end cannot fall before either the trim start or the current sprite start.
        setEndTimeInNanoseconds = {
            spriteTrimSettings?.setEndTimeInNano(MathUtils.clamp(
                it,
                max(trimSettings.getClampedStartTime(), startTimeInNanoseconds),
                trimSettings.getClampedEndTime()
            ))
        }

        onSeekDone = { dragThumb ->
            spriteTrimSettings?.also { sprite ->
                if (dragThumb == TrimSlider.Thumb.END) {
                    // After the end thumb is released, playback seeks one nanosecond before the
                    // sprite end so the sprite's last frame is shown.
                    videoState.seekRequestTime = sprite.endTimeOrDefault - 1
                }
            }
        }
    }

    override fun formatTime(nanoSeconds: Long): String {
        // Labels count from the trim start: with a trim start of 2 s, a time of 5 s is shown as 3
        // s.
        return super.formatTime(nanoSeconds - trimSettings.getClampedStartTime())
    }
}
