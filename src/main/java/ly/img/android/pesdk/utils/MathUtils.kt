package ly.img.android.pesdk.utils

/**
 * Kotlin's % keeps the sign of the dividend, so wrap and normalizeAngle add the length once more:
 * -1 % 3 is -1, and (-1 + 3) % 3 is 2. roundTo rounds halves up: 5 to step 10 gives 10, -5 gives
 * 0, -6 gives -10.
 */
object MathUtils {
    /**
     * min is checked first, so min > max gives min; a NaN value fails both comparisons and comes
     * back unchanged.
     */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Double, min: Double, max: Double): Double = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Long, min: Long, max: Long): Long = if (value < min) min else if (value > max) max else value

    /** [value] wrapped into [0, length): 5 in 3 gives 2, -1 in 3 gives 2. */
    @JvmStatic
    fun wrap(value: Int, length: Int): Int = ((value % length) + length) % length

    /** [value] rounded to a multiple of [step]. */
    @JvmStatic
    fun roundTo(value: Long, step: Long): Long = Math.floorDiv(value + step / 2, step) * step

    /** The angle in degrees, turned into [0, 360); 370 gives 10 and -90 gives 270. */
    @JvmStatic
    fun normalizeAngle(degrees: Float): Float = ((degrees % 360f) + 360f) % 360f

    /** The distance between (x1, y1) and (x2, y2). */
    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float = Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()

    /** The direction in degrees in which (x1, y1) lies, seen from (x2, y2): 0 is to the right, 90 below. */
    @JvmStatic
    fun angle(x1: Float, y1: Float, x2: Float, y2: Float): Float = Math.toDegrees(Math.atan2((y1 - y2).toDouble(), (x1 - x2).toDouble())).toFloat()

    /** The x at [y] on the line through (line[0], line[1]) and (line[2], line[3]). */
    @JvmStatic
    fun lineXAtY(line: FloatArray, y: Float): Float = line[0] + (y - line[1]) * (line[2] - line[0]) / (line[3] - line[1])

    /** The y at [x] on the line through (line[0], line[1]) and (line[2], line[3]). */
    @JvmStatic
    fun lineYAtX(line: FloatArray, x: Float): Float = line[1] + (x - line[0]) * (line[3] - line[1]) / (line[2] - line[0])
}
