package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper

/**
 * Calls its callback with an object once a time-out has passed on the main thread; setting a new
 * time-out before then replaces the pending one.
 */
class TimeOutObject<T> {
    fun interface Callback<T> {
        fun onTimeOut(obj: T)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var callback: Callback<T>? = null
    private var pending: Runnable? = null

    fun setCallback(callback: Callback<T>): TimeOutObject<T> {
        this.callback = callback
        return this
    }

    @Synchronized
    fun setTimeOut(timeOutInMillis: Int, obj: T) {
        // The earlier runnable is removed first, so only the latest time-out fires.
        pending?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            // Cleared under the lock. The callback then runs outside the lock.
            synchronized(this) { pending = null }
            // With no callback set, the time-out passes silently.
            callback?.onTimeOut(obj)
        }
        pending = runnable
        handler.postDelayed(runnable, timeOutInMillis.toLong())
    }
}
