package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import composition.Part
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.abstracts.StateAwareContainer
import ly.img.android.pesdk.utils.MathUtils
import q3.ThemeKeys
import q3.ThemeReader
import trimresources.R
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The slider of the video timeline: a range with a thumb at each end and an indicator of the current
 * time. Dragging a thumb moves that end, dragging the range by its upper or lower edge moves the whole
 * range, and a touch elsewhere seeks; the preview follows each drag. By default the range is the video's trim
 * ([TrimSettings]) and the current time the playback position ([VideoState]); a subclass points the
 * time accessors at other settings. The table `TrimSliderCalls` keeps it in step with the video.
 */
open class TrimSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StateAwareContainer(context, attrs, defStyleAttr) {

    /** The part of the slider a touch drags. */
    enum class Thumb { START, END, RANGE, TIME }

    /**
     * The states are looked up on first use.
     */
    private val trim by lazy { stateHandler[TrimSettings::class] }
    private val video by lazy { stateHandler[VideoState::class] }
    private val composition by lazy { stateHandler[VideoCompositionSettings::class] }

    /** True if a dragged end keeps the range between the trim's shortest and longest length. */
    var checkLimits = true

    /** How the slider is drawn, see [ThemeKeys]. */
    val themeReader = ThemeReader().apply { this[ThemeKeys.SHOW_TIME_LABELS] = true }

    /** The start of the part of the timeline the slider shows. */
    var minVisibleTimeInNano = 0L

    /** The end of the part of the timeline the slider shows; zero or less shows up to the end of the composition. */
    var maxVisibleTimeInNano = -1L

    /** The clip whose own time the slider shows, or null for the time of the composition. */
    var selectedVideo: Part? = null

    /**
     * These defaults point at TrimSettings and VideoState; a subclass replaces them to use other
     * settings.
     */
    var getStartTimeInNanoseconds: () -> Long = { trim.getClampedStartTime() }
    var setStartTimeInNanoseconds: (Long) -> Unit = { trim.setClampedStartTime(it) }
    var getEndTimeInNanoseconds: () -> Long = { trim.getEndTimeOrVideoLength() }
    var setEndTimeInNanoseconds: (Long) -> Unit = { trim.setClampedEndTime(it) }

    /** Moves the range to a new start, keeping its duration. */
    var setStartAndDuration: (Long, Long) -> Unit = { start, duration -> trim.setTrimRange(start, duration, TimeUnit.NANOSECONDS) }
    var getCurrentTimeInNanoseconds: () -> Long = { video.getPlaybackPosition() }

    /** Seeks to a time; returns the time the indicator is drawn at. */
    var setCurrentTimeInNanoseconds: (Long) -> Long = { time ->
        MathUtils.clamp(time, visibleStart, visibleEnd).also { video.seekRequestTime = it }
    }

    /** Called when a drag ends, with what it dragged. */
    var onSeekDone: (Thumb) -> Unit = {}

    /**
     * Read through the accessors each time, so a replaced accessor takes effect at once.
     */
    val startTimeInNanoseconds: Long get() = getStartTimeInNanoseconds()
    val endTimeInNanoseconds: Long get() = getEndTimeInNanoseconds()

    /** How long one frame of the shown video lasts. */
    var singleFrameDuration = VideoSource.framesDurationInNano(1, 30.0)
        private set

    private var compositionDuration = 0L
    private var controlsEnabled = true
    /**
     * Null while no drag is in progress.
     */
    private var dragged: Thumb? = null
    private var dragOffset = 0L

    private val density = resources.displayMetrics.density
    private val thumbWidth = 12 * density
    private val labelHeight = 16 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12 * density
        color = context.getColor(R.color.imgly_trim_label_color)
    }

    private val visibleStart get() = minVisibleTimeInNano
    /**
     * A maxVisibleTimeInNano of zero or less falls back to the composition's length.
     */
    private val visibleEnd get() = maxVisibleTimeInNano.takeIf { it > 0 } ?: compositionDuration
    /**
     * When labels are shown, the bar starts below their strip.
     */
    private val barTop get() = if (themeReader[ThemeKeys.SHOW_TIME_LABELS]) labelHeight else 0f

    init {
        setWillNotDraw(false)
    }

    override fun onAttachStateHandler(handler: StateHandler) {
        super.onAttachStateHandler(handler)
        // The length and frame rate are read as soon as a state handler is attached.
        updateRange()
    }

    /** Reads the length of the composition and the frame rate of the video again. */
    fun updateRange() {
        // Uses the composition's length if it is positive, else the length of the video.
        compositionDuration = composition.duration.takeIf { it > 0 } ?: video.durationInNano
        val source = selectedVideo?.source ?: stateHandler[LoadState::class].getVideoSource()
        // With no source or no format info, the frame duration stays as it was.
        source?.fetchFormatInfo()?.let { singleFrameDuration = VideoSource.framesDurationInNano(1, it.frameRate.toDouble()) }
        invalidate()
    }

    /** Moves the indicator to the current time. */
    fun updatePresentationTime() {
        invalidate()
    }

    /** Ends a drag in progress and shows the range as its settings hold it. */
    fun reset() {
        dragged = null
        updateRange()
    }

    /** While disabled, the slider can't be dragged and its range is drawn dimmed. */
    fun setControlsEnabled(enabled: Boolean) {
        controlsEnabled = enabled
        // Disabling drops a drag in progress, so the ACTION_UP that follows does nothing.
        if (!enabled) dragged = null
        invalidate()
    }

    /** The text of a time label: minutes and seconds. */
    open fun formatTime(nanoSeconds: Long): String {
        // Negative times show as 0:00. 125 s shows as "2:05"; Locale.ROOT keeps the digits ASCII.
        val seconds = TimeUnit.NANOSECONDS.toSeconds(nanoSeconds.coerceAtLeast(0L))
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
    }

    private fun timeToX(time: Long): Float {
        // The length is at least 1 ns, so an empty visible range does not divide by zero.
        val length = (visibleEnd - visibleStart).coerceAtLeast(1L)
        // The track is inset by thumbWidth on each side. For example, with width 300 and
        // thumbWidth 12, halfway through the range is x = 12 + 276 / 2 = 150. Times outside the
        // range sit at the ends.
        return thumbWidth + (width - 2 * thumbWidth) * (MathUtils.clamp(time - visibleStart, 0L, length).toDouble() / length).toFloat()
    }

    private fun xToTime(x: Float): Long {
        // The inverse of timeToX. The track counts as at least 1 px wide, and an x past either end
        // gives that end.
        val fraction = MathUtils.clamp((x - thumbWidth) / (width - 2 * thumbWidth).coerceAtLeast(1f), 0f, 1f)
        // If visibleEnd is before visibleStart, every x gives visibleStart.
        return visibleStart + ((visibleEnd - visibleStart).coerceAtLeast(0L) * fraction.toDouble()).toLong()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val top = barTop
        val bottom = height.toFloat()
        val startX = timeToX(startTimeInNanoseconds)
        val endX = timeToX(endTimeInNanoseconds)
        if (themeReader[ThemeKeys.BACKGROUND_COLOR]) {
            paint.color = context.getColor(R.color.imgly_trim_background_color)
            canvas.drawRect(thumbWidth, top, width - thumbWidth, bottom, paint)
        }
        if (themeReader[ThemeKeys.WRAPPED_BACKGROUND_COLOR]) {
            paint.color = context.getColor(R.color.imgly_trim_range_background_color)
            canvas.drawRect(startX, top, endX, bottom, paint)
        }
        paint.color = context.getColor(if (controlsEnabled) R.color.imgly_trim_range_color else R.color.imgly_trim_disabled_color)
        // The thumbs sit outside the range: the start thumb to the left of startX, the end thumb
        // to the right of endX.
        canvas.drawRect(startX - thumbWidth, top, startX, bottom, paint)
        canvas.drawRect(endX, top, endX + thumbWidth, bottom, paint)
        canvas.drawRect(startX, top, endX, top + density * 2, paint)
        canvas.drawRect(startX, bottom - density * 2, endX, bottom, paint)
        paint.color = context.getColor(R.color.imgly_trim_time_color)
        val timeX = timeToX(getCurrentTimeInNanoseconds())
        // The time indicator is 2 density units wide, centred on the current time.
        canvas.drawRect(timeX - density, top, timeX + density, bottom, paint)
        if (themeReader[ThemeKeys.SHOW_TIME_LABELS]) {
            val baseline = labelHeight - density * 4
            textPaint.textAlign = Paint.Align.LEFT
            // The start label is left-aligned at the start thumb's outer edge; the end label is
            // right-aligned at the end thumb's outer edge.
            canvas.drawText(formatTime(startTimeInNanoseconds), startX - thumbWidth, baseline, textPaint)
            textPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(formatTime(endTimeInNanoseconds), endX + thumbWidth, baseline, textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled, touches are not consumed.
        if (!controlsEnabled) return false
        val x = event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val startX = timeToX(startTimeInNanoseconds)
                val endX = timeToX(endTimeInNanoseconds)
                dragged = when {
                    // START is tested first, so where the two thumbs overlap, the start thumb
                    // wins.
                    x in startX - thumbWidth..startX -> Thumb.START
                    x in endX..endX + thumbWidth -> Thumb.END
                    // The range is grabbed only by strips one thumbWidth tall at its top and
                    // bottom; a touch in the middle seeks.
                    x in startX..endX && (event.y < barTop + thumbWidth || event.y > height - thumbWidth) -> Thumb.RANGE
                    else -> Thumb.TIME
                }
                // Keeps the distance from the touch to the start, so a range drag does not jump.
                dragOffset = xToTime(x) - startTimeInNanoseconds
                // Seeking starts before the first drag step.
                video.startSeek(true, true)
                drag(x)
            }
            MotionEvent.ACTION_MOVE -> drag(x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Does nothing if the drag was already ended by reset or
                // setControlsEnabled(false).
                dragged?.let {
                    dragged = null
                    video.stopSeek()
                    onSeekDone(it)
                }
            }
        }
        return true
    }

    private fun drag(x: Float) {
        val time = xToTime(x)
        val start = startTimeInNanoseconds
        val end = endTimeInNanoseconds
        when (dragged) {
            Thumb.START -> {
                // Keeps the start between end minus the longest length and end minus the shortest.
                // For example, with end 10 s, shortest 1 s and longest 8 s, the start stays within
                // 2 s to 9 s.
                setStartTimeInNanoseconds(if (checkLimits) MathUtils.clamp(time, end - trim.getMaximumLengthClamped(), end - trim.getMinimumLength()) else time)
                // The indicator follows the start as stored, after any clamping by the setter.
                setCurrentTimeInNanoseconds(startTimeInNanoseconds)
            }
            Thumb.END -> {
                // Keeps the end between start plus the shortest length and start plus the longest
                // length.
                setEndTimeInNanoseconds(if (checkLimits) MathUtils.clamp(time, start + trim.getMinimumLength(), start + trim.getMaximumLengthClamped()) else time)
                setCurrentTimeInNanoseconds(endTimeInNanoseconds)
            }
            Thumb.RANGE -> {
                val duration = end - start
                // The duration is kept, and the start is clamped so the range stays visible. For
                // example, with a visible span of 0 to 60 s and a 10 s range, the start stays
                // within 0 to 50 s.
                setStartAndDuration(MathUtils.clamp(time - dragOffset, visibleStart, visibleEnd - duration), duration)
                setCurrentTimeInNanoseconds(startTimeInNanoseconds)
            }
            Thumb.TIME -> setCurrentTimeInNanoseconds(time)
            // With no drag in progress, nothing is redrawn.
            null -> return
        }
        invalidate()
    }
}
