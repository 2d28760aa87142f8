package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

/**
 * A coarser target unit truncates, e.g. 1999 ms gives 1 s. On overflow the result saturates at
 * Long.MIN_VALUE or Long.MAX_VALUE.
 */
object TimeUnitConverter {
    /** [value] in [from] units expressed in [to] units, truncated. */
    @JvmStatic
    fun convert(value: Long, from: TimeUnit, to: TimeUnit): Long = to.convert(value, from)
}
