package ly.img.android.pesdk.utils

/**
 * The clock of a video playback: a position in nanoseconds that runs on with the system clock while
 * started and loops inside the trim range.
 */
class PlaybackTimer {
    private var basePosition = 0L
    private var startedAt = 0L
    private var running = false
    private var positionSet = false
    private var trimStart = 0L
    /**
     * An end of -1 means no trim end, so the position doesn't loop.
     */
    private var trimEnd = -1L

    /** The range the position loops in; an [end] of zero or less means no end. */
    @Synchronized
    fun setTrimRange(start: Long, end: Long) {
        trimStart = start
        trimEnd = end
    }

    @Synchronized
    fun start() {
        if (!running) {
            // Only the first start stamps the time; stamping again would drop the time run so far.
            startedAt = System.nanoTime()
            running = true
        }
    }

    @Synchronized
    fun stop() {
        if (running) {
            // Freezes the running position so a later start resumes from it.
            basePosition = getPosition()
            running = false
        }
    }

    fun hasPosition() = positionSet

    @Synchronized
    fun setPosition(position: Long) {
        basePosition = position
        startedAt = System.nanoTime()
        positionSet = true
    }

    /** The time playback has reached; it moves the clock. */
    fun setPlaybackTime(time: Long) = setPosition(time)

    /** The time of a frame shown as preview; it moves the clock only while it is not running. */
    @Synchronized
    fun setPreviewTime(time: Long) {
        if (!running) setPosition(time)
    }

    @Synchronized
    fun getPosition(): Long {
        val position = if (running) basePosition + System.nanoTime() - startedAt else basePosition
        val length = trimEnd - trimStart
        // Loops inside the range: start 2 s, end 5 s, position 6 s gives 2 + 4 % 3 = 3 s. A
        // position before the start is left as it is.
        return if (trimEnd > 0 && length > 0 && position >= trimEnd) trimStart + (position - trimStart) % length else position
    }
}
