/*
 * Holds a video trim window as start and end times in nanoseconds, kept within a minimum length, a
 * maximum length and the video duration read from VideoState. Getters derive clamped values on
 * demand from the raw stored values. Setters clamp before storing unless end frame shifting is
 * enabled. A stored end of zero or below marks an open end, which falls back to the video length.
 * Reverting resets the window only when the TRIM config key allows editing.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import config.ConfigKey
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.TimeUnitConverter
import java.util.concurrent.TimeUnit

open class TrimSettings constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    companion object {
        @field:JvmField
        val CREATOR = object : Parcelable.Creator<TrimSettings?> {
            override fun createFromParcel(source: Parcel): TrimSettings {
                return TrimSettings(source)
            }
            override fun newArray(size: Int): Array<TrimSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    enum class ForceTrim {
        ALWAYS, SILENT, IF_NEEDED
    }

    val forceTrimMode by property(ForceTrim.SILENT, configKey = ConfigKey.TRIM)

    var isMuted by property(false, "TrimSettings.MUTE_STATE")

    private val allowEndFrameShiftingValue by property(false, "TrimSettings.MUTE_STATE")

    /**
     * A null key always allows editing; any other key is allowed only when hasConfigKey reports
     * it.
     */
    protected final override fun allowsEditingFor(configKey: ConfigKey?): Boolean {
        return if (configKey != null) {
            hasConfigKey(configKey)
        } else {
            true
        }
    }

    /**
     * Raw values: an end of -1 means no explicit end, the minimum defaults to 0.5 s, and a maximum
     * of -1 means no maximum.
     */
    private var startTimeValue by property(0L, "TrimSettings.START_TIME", revertStrategy = RevertStrategy.PRIMITIVE, configKey = ConfigKey.TRIM)
    private var endTimeValue by property(-1L, "TrimSettings.END_TIME", revertStrategy = RevertStrategy.PRIMITIVE, configKey = ConfigKey.TRIM)
    private val minimalVideoLengthValue by property(500000000L, "TrimSettings.MIN_TIME", revertStrategy = RevertStrategy.PRIMITIVE, editable = false, configKey = ConfigKey.TRIM)
    private val maximumVideoLengthInNanosecondsValue by property(-1L, "TrimSettings.MAX_TIME", revertStrategy = RevertStrategy.PRIMITIVE, editable = false, configKey = ConfigKey.TRIM)

    override fun onReverted() {
        super.onReverted()
        // Restores start 0 and an open end, but only when trim editing is allowed.
        if (allowsEditingFor(ConfigKey.TRIM)) {
            startTimeValue = 0L
            endTimeValue = -1L
        }
    }

    /**
     * Returns the maximum duration of a trimmed video
     *
     * If a maximum duration greater than 0 is set, it is clamped between the minimum length
     * and the video duration, otherwise the video duration is returned.
     *
     * @return The maximum length in nanoseconds or the full video
     */
    fun getMaximumLengthClamped(): Long {
        val maximumVideoLength = maximumVideoLengthInNanosecondsValue
        val videoLength = getVideoLength()
        // Only a positive maximum limits the length; max 10 s, min 0.5 s and video 6 s give
        // clamp(10 s, 0.5 s, 6 s) = 6 s.
        return if (maximumVideoLength > 0) {
            MathUtils.clamp(maximumVideoLength, minimalVideoLengthValue, videoLength)
        } else {
            videoLength
        }
    }

    fun getMinimumLength(): Long {
        return this.minimalVideoLengthValue
    }

    /**
     * The start must lie between end minus maximum and end minus minimum, both floored at 0; with
     * end 6 s, max 6 s and min 0.5 s, a start of 5.8 s becomes 5.5 s.
     */
    fun getClampedStartTime() = getClampedEndTime().run {
        MathUtils.clamp(
                startTimeValue,
                (this - getMaximumLengthClamped()).coerceAtLeast(0L),
                (this - getMinimumLength()).coerceAtLeast(0L)
        )
    }

    /**
     * Uses the clamped start, not the stored one.
     */
    fun getTrimmedDuration() = getEndTimeOrVideoLength() - getClampedStartTime()

    fun getEndTimeOrVideoLength(): Long {
        val endTime = getClampedEndTime()
        return if (endTime <= 0L) {
            getSettingsModel(VideoState::class.java).durationInNano
        } else {
            endTime
        }
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    fun getClampedEndTime(): Long {
        // A video length of 1 or less counts as unknown, so the upper caps become Long.MAX_VALUE.
        val endTimeRangeBreak = getVideoLength().takeIf { it > 1 } ?: Long.MAX_VALUE
        val startTime = startTimeValue
        return (endTimeValue
                .takeIf { it > 0L }
            ?: getVideoLength().also {
                if (maximumVideoLengthInNanosecondsValue != -1L) {
                    setClampedEndTime(it)
                }
            })
            .run {
                // For a 6 s video, start 1 s and min 0.5 s, the range is 1.5 s to min(7 s, 6 s) =
                // 6 s, so an open end yields 6 s.
                MathUtils.clamp(
                    this,
                    (startTime + getMinimumLength()).coerceAtMost(endTimeRangeBreak),
                    (startTime + getMaximumLengthClamped()).coerceAtMost(endTimeRangeBreak)
                )
            }
    }

    fun setClampedEndTime(endTime: Long) {
        // A non-positive value is kept as the open-end marker and is written only when it differs.
        if (endTime <= 0L) {
            if (endTimeValue != endTime) {
                endTimeValue = endTime
            }
        } else if (allowEndFrameShiftingValue) {
            startTimeValue = getClampedStartTime()
            endTimeValue = endTime
        } else {
            val startTime = startTimeValue
            // Unlike getClampedEndTime, only a negative length counts as unknown here.
            val endTimeRangeBreak = getVideoLength().takeIf { it >= 0 } ?: Long.MAX_VALUE
            endTimeValue = MathUtils.clamp(
                    endTime,
                    (startTime + getMinimumLength()).coerceAtMost(endTimeRangeBreak),
                    (startTime + getMaximumLengthClamped()).coerceAtMost(endTimeRangeBreak)
            )
        }
    }

    /**
     * Set start time in nanoseconds. Unless end frame shifting is allowed, it is clamped to the allowed trim length.
     * @param startTime Start time in nanoseconds
     */
    fun setClampedStartTime(startTime: Long) {
        // Otherwise the start is clamped into the same range getClampedStartTime uses, measured
        // from the current clamped end.
        val startTimeClamped = if (allowEndFrameShiftingValue) {
            startTime
        } else {
            val endTime = getClampedEndTime()
            MathUtils.clamp(
                    startTime,
                    (endTime - getMaximumLengthClamped()).coerceAtLeast(0L),
                    (endTime - getMinimumLength()).coerceAtLeast(0L)
            )
        }

        startTimeValue = startTimeClamped
    }

    /**
     * Set start and end time in nanoseconds. End time will shift if needed. The length will be preserved.

     * @param time     Start time in nanoseconds
     * *
     * @param duration The new Video length.
     */
    fun setTrimRange(time: Long, duration: Long, timeUnit: TimeUnit) {
        val timeNanoseconds = TimeUnitConverter.convert(time, timeUnit, TimeUnit.NANOSECONDS)
        val durationNanoseconds = TimeUnitConverter.convert(duration, timeUnit, TimeUnit.NANOSECONDS)

        // Keeps start plus duration inside the video: a 6 s video with start 5 s and duration 2 s
        // gives start 4 s and end 6 s.
        val clampedTimeToVideoLength = timeNanoseconds.coerceAtMost(getVideoLength() - durationNanoseconds)

        // The start is stored first because setClampedEndTime clamps the end relative to
        // startTimeValue.
        startTimeValue = clampedTimeToVideoLength
        setClampedEndTime(clampedTimeToVideoLength + durationNanoseconds)
    }

    fun getVideoLength() = getSettingsModel(VideoState::class.java).durationInNano
}
