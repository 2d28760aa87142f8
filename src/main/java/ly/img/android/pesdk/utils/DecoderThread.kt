package ly.img.android.pesdk.utils

/**
 * A thread that runs [loop] with its [LoopState]; the loop runs while [LoopState.running] and waits
 * on [LoopState.lock] while [LoopState.idle], until [wakeUp].
 */
class DecoderThread(name: String, private val loop: (LoopState) -> Unit) : Thread(name) {
    val loopState = LoopState()

    init {
        // Daemon, so a running loop doesn't keep the process alive.
        isDaemon = true
    }

    override fun run() {
        loop(loopState)
    }

    fun wakeUp() {
        // notifyAll needs the monitor of the lock it signals, else IllegalMonitorStateException.
        synchronized(loopState.lock) {
            @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
            (loopState.lock as Object).notifyAll()
        }
    }

    /** Lets the loop wait while it has nothing to do, or wakes it. */
    fun setIdle(idle: Boolean) {
        loopState.idle = idle
        wakeUp()
    }

    /** Ends the loop: stops it at once if [interrupt], else lets it end itself; returns when it has ended. */
    fun finish(interrupt: Boolean) {
        // Without interrupt, running stays true and the loop has to end itself.
        if (interrupt) loopState.running = false
        wakeUp()
        // A thread joining itself would never return, so a call from the loop doesn't wait.
        if (currentThread() !== this) join()
    }
}

/** The state a [DecoderThread] loop reads. */
class LoopState {
    @Volatile
    var running = true

    /** While set, the loop waits for work. */
    @Volatile
    var idle = false

    val lock = Any()
}
