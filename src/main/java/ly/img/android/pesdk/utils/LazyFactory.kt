package ly.img.android.pesdk.utils

/**
 * A value computed on first [get], which [set] can also provide before that.
 */
class LazyValue<T>(private val initializer: () -> T) {
    /**
     * A private sentinel, so null can be a computed value.
     */
    private var value: Any? = UNSET

    val isInitialized: Boolean
        @Synchronized get() = value !== UNSET

    @Synchronized
    fun get(): T {
        // A value given by set() is kept, and the initializer then never runs.
        if (value === UNSET) value = initializer()
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    @Synchronized
    fun set(value: T) {
        this.value = value
    }

    private object UNSET
}

object LazyFactory {
    @JvmStatic
    fun <T> create(initializer: () -> T) = LazyValue(initializer)
}
