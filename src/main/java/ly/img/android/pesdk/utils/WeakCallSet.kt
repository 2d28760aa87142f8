package ly.img.android.pesdk.utils

import java.util.WeakHashMap

/**
 * A set of callbacks held weakly, so that registering does not keep a callback alive.
 */
open class WeakCallSet<T> : Iterable<T> {
    /**
     * Weak keys: a callback referenced nowhere else drops out. Keys are compared by equals, so
     * equal callbacks count once.
     */
    private val calls = WeakHashMap<T, Boolean>()

    @Synchronized
    fun addWeakCall(call: T) {
        calls[call] = true
    }

    @Synchronized
    fun remove(call: T) {
        calls.remove(call)
    }

    /** A snapshot of the callbacks still alive. */
    @Synchronized
    override fun iterator(): Iterator<T> = ArrayList(calls.keys).iterator()
}
