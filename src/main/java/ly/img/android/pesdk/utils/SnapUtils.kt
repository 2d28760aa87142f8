package ly.img.android.pesdk.utils

import kotlin.math.abs
import kotlin.math.atan2

/**
 * Snapping a value (a position, an angle) to the nearest of some snap points.
 */
object SnapUtils {

    /**
     * The snap point within [threshold] of [value] ([nearest]: the nearest of them, else the first in
     * the order of [snapPoints]), or [value] itself if there is none. [buf], if given, gets in its
     * first place whether the value snapped.
     */
    @JvmStatic
    @JvmOverloads
    fun snapValue(value: Float, snapPoints: FloatArray, threshold: Float, nearest: Boolean, buf: BooleanArray? = null): Float {
        var result = value
        var snapped = false
        // Starts above any distance, so the first point within threshold is always taken.
        var bestDistance = Float.MAX_VALUE
        for (point in snapPoints) {
            val distance = abs(point - value)
            // Strictly less, so of two points at the same distance the earlier in snapPoints wins.
            if (distance <= threshold && distance < bestDistance) {
                result = point
                snapped = true
                bestDistance = distance
                // Without nearest, the first point within threshold is taken and the search stops
                // there.
                if (!nearest) break
            }
        }
        // An empty buf is left alone.
        if (buf != null && buf.isNotEmpty()) buf[0] = snapped
        return result
    }

    /** Like [snapValue], without reporting whether it snapped. */
    @JvmStatic
    fun getSnappedValue(value: Float, snapPoints: FloatArray, threshold: Float, nearest: Boolean): Float =
        snapValue(value, snapPoints, threshold, nearest, null)

    /**
     * The angle in degrees that moves a point at [radius] from the centre of a turn by [threshold]
     * (both in pixels); 0 when there is no radius, so nothing snaps then.
     */
    @JvmStatic
    fun thresholdFor(radius: Float, threshold: Float): Float =
        if (radius > 0f) Math.toDegrees(atan2(threshold.toDouble(), radius.toDouble())).toFloat() else 0f
}
