package ly.img.android.pesdk.utils

/**
 * Static helpers for primitive arrays, callable from Java without the instance.
 */
object ArrayUtils {
    /** Sets every element of [array] to 0. */
    @JvmStatic
    fun clear(array: ShortArray) = array.fill(0)
}
