package ly.img.android.pesdk.utils

object ClassUtils {
    /**
     * The classes in [classes], which may hold further arrays of classes, in order, flattened; each
     * must be a [type].
     */
    @JvmStatic
    fun <T> recursiveClassArrayLoad(classes: Array<*>, type: Class<T>): Array<Class<out T>> {
        val result = ArrayList<Class<out T>>()
        // Walks nested arrays depth first, so the flattened result keeps the order of the source.
        fun load(items: Array<*>) {
            for (item in items) {
                when (item) {
                    is Array<*> -> load(item)
                    is Class<*> -> {
                        // asSubclass throws ClassCastException for a class that isn't a [type];
                        // items that are neither arrays nor classes are skipped.
                        @Suppress("UNCHECKED_CAST")
                        result += item.asSubclass(type) as Class<out T>
                    }
                }
            }
        }
        load(classes)
        @Suppress("UNCHECKED_CAST")
        return result.toTypedArray() as Array<Class<out T>>
    }
}
