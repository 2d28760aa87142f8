package ly.img.android.pesdk.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A lazily computed value that [reset] drops, so that the next read computes it again. A value that
 * [isInvalid] finds out of date is also computed again on a read; [destroy] is called with each value
 * that is dropped.
 */
class ResettableLazy<T>(
    private val isInvalid: ((T) -> Boolean)? = null,
    private val destroy: ((T) -> Unit)? = null,
    private val initializer: () -> T
) {
    /**
     * A sentinel, so null can be a held value.
     */
    private var holder: Any? = UNSET

    /** Held while the value is made or dropped. */
    val lock = ReentrantLock(true)

    val value: T
        get() = lock.withLock {
            @Suppress("UNCHECKED_CAST")
            if (holder === UNSET || isInvalid?.invoke(holder as T) == true) {
                // The out-of-date value is dropped and handed to destroy before the new one is
                // made.
                drop(null)
                // If the initializer throws, holder stays UNSET and the next read tries again.
                holder = initializer()
            }
            @Suppress("UNCHECKED_CAST")
            holder as T
        }

    /** The value if it was made, else null; never makes it. */
    val valueOrNull: T?
        @Suppress("UNCHECKED_CAST")
        get() = lock.withLock { holder.takeIf { it !== UNSET } as T? }

    val isInitialized: Boolean
        get() = lock.withLock { holder !== UNSET }

    /** Makes the value now. */
    fun initialize() {
        value
    }

    fun reset() = destroy(null)

    /** Drops the value, after handing it to [action]. */
    fun destroy(action: ((T) -> Unit)? = null) {
        lock.withLock { drop(action) }
    }

    private fun drop(action: ((T) -> Unit)?) {
        if (holder !== UNSET) {
            @Suppress("UNCHECKED_CAST")
            val old = holder as T
            // Cleared before the callbacks, so a callback that reads value gets a new one, not the
            // dropped one.
            holder = UNSET
            action?.invoke(old)
            destroy?.invoke(old)
        }
    }

    private object UNSET
}
