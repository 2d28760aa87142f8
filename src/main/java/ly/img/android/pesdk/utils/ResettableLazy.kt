package ly.img.android.pesdk.utils

/**
 * A lazily computed value that [reset] drops, so that the next read computes it again.
 */
class ResettableLazy<T>(private val initializer: () -> T) {
    private var holder: Any? = UNSET
    private var isInvalid: ((T) -> Boolean)? = null

    /**
     * A value that is also computed again on a read where [isInvalid] finds the current one out of
     * date.
     */
    constructor(isInvalid: (T) -> Boolean, initializer: () -> T) : this(initializer) {
        this.isInvalid = isInvalid
    }

    val value: T
        @Synchronized get() {
            @Suppress("UNCHECKED_CAST")
            if (holder === UNSET || isInvalid?.invoke(holder as T) == true) holder = initializer()
            @Suppress("UNCHECKED_CAST")
            return holder as T
        }

    @Synchronized
    fun reset() {
        holder = UNSET
    }

    private object UNSET
}
