package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent
import app.geometry.PooledMatrix
import app.geometry.Recyclable
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * A touch on the editor view with its points mapped into the image's coordinates by the inverse of
 * the view's transformation, and the gesture it belongs to: the change of its centre, spread and
 * angle since the gesture started ([obtainTransformDifference]). [screenEvent] is the same touch in
 * view coordinates. A gesture starts again whenever a pointer goes down or up.
 */
class TransformedMotionEvent private constructor(private val parent: TransformedMotionEvent?) {

    /** The change of a gesture since it started. */
    class TransformDiff : Recyclable {
        /** Movement of the gesture centre. */
        @JvmField
        var dx = 0f

        @JvmField
        var dy = 0f

        /** Spread of the pointers now, relative to the start (1 for a single pointer). */
        @JvmField
        var scale = 1f

        /** Rotation of the pointers since the start, in degrees. */
        @JvmField
        var angleDiff = 0f

        /** Angle of the pointers now, in degrees. */
        @JvmField
        var angle = 0f

        /** Spread of the pointers now: between the first two, or from the fixed centre to the first (0 for a single free pointer). */
        @JvmField
        var distance = 0f

        /** The point the gesture is measured around now: the fixed centre, or the middle of the pointers. */
        @JvmField
        var centerX = 0f

        @JvmField
        var centerY = 0f

        /** How much farther from the centre ([centerX], [centerY]) the point ([x], [y]) is once moved by ([dx], [dy]). */
        fun distanceChange(x: Float, y: Float): Float =
            hypot(x + dx - centerX, y + dy - centerY) - hypot(x - centerX, y - centerY)

        private var parent: Recyclable? = null

        override fun getParent(): Recyclable? = parent

        override fun setParent(parent: Recyclable?) {
            this.parent = parent
        }

        override fun recycle() {
        }
    }

    /**
     * Stays CANCEL until update runs, so an event that has not been filled reports isActionUp().
     */
    private var action = MotionEvent.ACTION_CANCEL
    /**
     * Interleaved x, y of each pointer: two floats per pointer.
     */
    private var points = FloatArray(0)
    private var fixedCenter: FloatArray? = null
    /**
     * One array is shared by every event of a gesture. It is replaced only when a gesture starts
     * or the pointer count changes.
     */
    private var startPoints = FloatArray(0)
    private var isSingleTap = false
    private var isDoubleTap = false

    /** This touch in view coordinates. */
    val screenEvent: TransformedMotionEvent
        get() = parent ?: screen

    /**
     * Created on first use. Its parent is this event, and its points stay in view coordinates.
     */
    private val screen: TransformedMotionEvent by lazy { TransformedMotionEvent(this) }

    fun pointerCount() = points.size / 2

    /** The position of a pointer. */
    fun getPosition(pointerIndex: Int) = floatArrayOf(points[pointerIndex * 2], points[pointerIndex * 2 + 1])

    /**
     * A gesture starts: the first pointer or another one went down, or one of several went up and
     * the others go on as a new gesture.
     */
    fun isActionDown() = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ||
        action == MotionEvent.ACTION_POINTER_UP

    /** The gesture ends: the last pointer went up, or the touch was cancelled. */
    fun isActionUp() = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL

    /**
     * The view-coordinate twin reports the tap flags of the event it belongs to.
     */
    fun isSingleTap() = (parent ?: this).isSingleTap

    fun isDoubleTap() = (parent ?: this).isDoubleTap

    /** Measures the gesture around this point instead of the centre of the pointers. */
    fun setFixedCenterPoint(x: Float, y: Float) {
        fixedCenter = floatArrayOf(x, y)
    }

    /** True if the pointer lies in [rect], where [rect] is given in coordinates that [matrix] maps to these. */
    fun isHit(pointerIndex: Int, rect: RectF, matrix: Matrix): Boolean {
        val inverse = Matrix()
        // A matrix that cannot be inverted counts as no hit.
        if (!matrix.invert(inverse)) return false
        val point = getPosition(pointerIndex)
        // Maps the pointer back into the coordinates of the rect.
        inverse.mapPoints(point)
        return rect.contains(point[0], point[1])
    }

    fun obtainTransformDifference(): TransformDiff {
        val diff = TransformDiff()
        val start = measure(startPoints)
        val now = measure(points)
        diff.dx = now[0] - start[0]
        diff.dy = now[1] - start[1]
        // A spread of 0, at the start or now, gives scale 1 and avoids dividing by zero. E.g.
        // pointers 100 apart at the start and 150 apart now give 1.5.
        diff.scale = if (start[2] > 0f && now[2] > 0f) now[2] / start[2] else 1f
        diff.angle = now[3]
        // Not wrapped: a turn across ±180 degrees reads as a jump of about 360.
        diff.angleDiff = now[3] - start[3]
        diff.distance = now[2]
        val fixed = fixedCenter
        // A fixed centre wins over the measured centre.
        diff.centerX = fixed?.get(0) ?: now[0]
        diff.centerY = fixed?.get(1) ?: now[1]
        return diff
    }

    /** Centre, spread and angle of the points. */
    private fun measure(points: FloatArray): FloatArray {
        val count = points.size / 2
        // No pointers: centre, spread and angle are all 0.
        if (count == 0) return floatArrayOf(0f, 0f, 0f, 0f)
        val fixed = fixedCenter
        val cx: Float
        val cy: Float
        if (fixed != null) {
            cx = fixed[0]
            cy = fixed[1]
        } else {
            cx = (0 until count).map { points[it * 2] }.average().toFloat()
            cy = (0 until count).map { points[it * 2 + 1] }.average().toFloat()
        }
        val (ax, ay) = if (fixed != null) {
            // With a fixed centre, spread and angle describe the first pointer around it. With two
            // or more free pointers they describe the line from the first to the second; further
            // pointers are ignored.
            points[0] - cx to points[1] - cy
        } else if (count > 1) {
            points[2] - points[0] to points[3] - points[1]
        } else {
            0f to 0f
        }
        // With a fixed centre, the first pointer's position stands in for the centre, so dx and dy
        // follow that pointer. E.g. centre (0,0) and pointer (3,4) give spread 5 and angle of
        // about 53.13 degrees.
        val centre = if (fixed != null) floatArrayOf(points[0], points[1]) else floatArrayOf(cx, cy)
        // atan2 gives angles in -180..180 degrees.
        return floatArrayOf(centre[0], centre[1], hypot(ax, ay), Math.toDegrees(atan2(ay, ax).toDouble()).toFloat())
    }

    private fun update(event: MotionEvent, matrix: Matrix?, gestureStart: Boolean) {
        action = event.actionMasked
        points = FloatArray(event.pointerCount * 2) { if (it % 2 == 0) event.getX(it / 2) else event.getY(it / 2) }
        // A null matrix keeps view coordinates; the twin is updated this way.
        matrix?.mapPoints(points)
        // A change in pointer count with no down or up event also restarts the gesture.
        if (gestureStart || startPoints.size != points.size) {
            // A copy, so the gesture start does not share this event's points array.
            startPoints = points.copyOf()
            fixedCenter = null
        }
    }

    fun recycle() {
    }

    companion object {
        /**
         * Shared by all touches: the previous event supplies the start of a continuing gesture.
         */
        private var lastEvent: TransformedMotionEvent? = null
        private var lastTapTime = 0L

        /**
         * The touch of [event] with its points mapped by [transformation] (view into image
         * coordinates); consecutive events of one gesture share their start.
         */
        @JvmStatic
        @Synchronized
        fun obtain(event: MotionEvent, transformation: PooledMatrix): TransformedMotionEvent {
            // Synchronized, because lastEvent and lastTapTime are shared by every caller.
            val action = event.actionMasked
            val gestureStart = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP
            val previous = lastEvent
            val result = TransformedMotionEvent(null)
            // The carried start must be in place before update runs, so update can spot a change
            // in pointer count.
            if (previous != null && !gestureStart) {
                result.startPoints = previous.startPoints
                result.screen.startPoints = previous.screen.startPoints
            }
            result.update(event, transformation, gestureStart)
            result.screen.update(event, null, gestureStart)
            if (action == MotionEvent.ACTION_UP) {
                // A tap lasts less than 300 ms from down to up.
                result.isSingleTap = event.eventTime - event.downTime < TAP_TIMEOUT
                // A double tap is a tap whose down came within 300 ms of the previous tap's up.
                // E.g. up at 1000 and the next down at 1250 qualify.
                result.isDoubleTap = result.isSingleTap && event.downTime - lastTapTime < DOUBLE_TAP_TIMEOUT
                // Only a tap records its time.
                if (result.isSingleTap) lastTapTime = event.eventTime
            }
            lastEvent = result
            return result
        }

        private const val TAP_TIMEOUT = 300L
        private const val DOUBLE_TAP_TIMEOUT = 300L
    }
}
