package ly.img.android.pesdk.utils

/**
 * A timer that ticks once, on the main thread, when the time last [schedule]d has passed: each
 * schedule moves the tick back, so it comes after the last of a run of changes.
 */
class SmoothTimer(private val event: Enum<*>?) {
    /** Told of the tick, with the event of the timer. */
    fun interface TickListener {
        fun onTick(event: Enum<*>?)
    }

    private var listener: TickListener? = null
    /**
     * The callback reads listener at tick time, so a listener set after scheduling is still told.
     */
    private val timeOut = TimeOutObject<Enum<*>?>().setCallback { listener?.onTick(it) }

    fun setTickListener(listener: TickListener?) = apply { this.listener = listener }

    /** The tick comes [delayInMs] from now (and not at an earlier scheduled time). */
    fun schedule(delayInMs: Int) = timeOut.setTimeOut(delayInMs, event)
}
