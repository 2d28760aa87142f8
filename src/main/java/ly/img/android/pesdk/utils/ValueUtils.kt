package ly.img.android.pesdk.utils

object ValueUtils {
    /** Equal values, where numbers of different boxed types compare by their value. */
    @JvmStatic
    fun valuesEqual(a: Any?, b: Any?): Boolean {
        if (a == b) return true
        // E.g. Int 1 and Float 1.0f are equal. Long values beyond 2^53 can compare equal after the
        // conversion to double.
        if (a is Number && b is Number) return a.toDouble() == b.toDouble()
        return false
    }

    /** [value] kept within [min]..[max]. */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float) = MathUtils.clamp(value, min, max)
}
