package app.ui.frame

import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.core.graphics.ColorUtils
import context.AppContext
import app.geometry.MultiRect
import app.geometry.PooledMatrix
import ly.img.android.pesdk.utils.TransformedVector
import kotlin.math.abs

/**
 * Base class for an element that is drawn inside a [FrameBase].
 */
abstract class CanvasElement {

    protected val density = AppContext.resources.displayMetrics.density
    protected val paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    /**
     * Captured at construction from the paint's current color; subclasses override it to supply
     * their own.
     */
    protected open val defaultColor = paint.color
    private var shouldTint = false
    private var referenceColor = 0

    private var minWorldWidth = 0f
    private var minWorldHeight = 0f
    private var minWidth = 0f
    private var minHeight = 0f
    private var width = 0f
    private var height = 0f
    private var rotation: Float = 0f
    private var visible: Boolean = true
    /**
     * Starts true so the first worldPosition read computes the position; every setX, setY and
     * setTransform sets it again.
     */
    private var dirty = true
    private var matrix: PooledMatrix? = null
    private var invertedMatrix: PooledMatrix? = null
    protected val pivot: FloatArray = floatArrayOf(0f, 0f)
    private val pivotOffset: FloatArray = floatArrayOf(0f, 0f)
    private val anchorOffset: FloatArray = floatArrayOf(0f, 0f)
    /**
     * These four matrices are reused by the getters, so a returned matrix is overwritten by the
     * next call to the same getter and must not be kept.
     */
    private var outputMatrix: PooledMatrix = PooledMatrix.obtainPermanent()
    private var spareMatrix: PooledMatrix = PooledMatrix.obtainPermanent()
    private var scratchMatrix: PooledMatrix = PooledMatrix.obtainPermanent()
    private var inverseMatrix = PooledMatrix.obtainPermanent()
    private val position: FloatArray = floatArrayOf(0f, 0f)
    private val scratchPoint: FloatArray = floatArrayOf(0f, 0f)

    private fun invalidate() {
        dirty = true
        onUpdate()
    }

    /**
     * Called whenever the element is invalidated. Do not draw within this method.
     */
    open fun onUpdate() = Unit

    /**
     * Implement this to draw the content of the element in its local coordinates.
     */
    abstract fun draw(canvas: Canvas)

    /**
     * Call this to draw the element.
     */
    fun drawWithTransform(canvas: Canvas) {
        if (!visible) return
        canvas.save()
        canvas.concat(transform)
        // The color filter is recomputed on every draw, so a change to the tint state takes effect
        // on the next frame without a separate reset.
        paint.colorFilter = if (shouldApplyFilter) INVERT_FILTER else null
        draw(canvas)
        canvas.restore()
    }

    /**
     * minWorldWidth and minWorldHeight are the least [worldWidth] and [worldHeight]:
     * CornerFrame sets them so that its corners never overlap.
     */
    fun setMinWorldWidth(minWorldWidth: Float) {
        this.minWorldWidth = minWorldWidth
    }

    fun setMinWorldHeight(minWorldHeight: Float) {
        this.minWorldHeight = minWorldHeight
    }

    fun setMinHeight(minHeight: Float) {
        this.minHeight = minHeight
    }

    fun getMinHeight(): Float {
        return minHeight
    }

    protected open fun setHeight(height: Float) {
        this.height = height
    }

    protected open fun setWidth(width: Float) {
        this.width = width
    }

    /**
     * Sets the x and y position.
     */
    open fun setPosition(x: Float, y: Float) {
        setX(x)
        setY(y)
    }

    open fun setRotation(rotation: Float) {
        this.rotation = rotation
    }

    /**
     * Size of the element.
     */
    open fun setSize(width: Float, height: Float) {
        setWidth(width)
        setHeight(height)
    }

    /**
     * Change the visibility state.
     */
    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    /**
     * Sets a new transformation matrix and recycles the matrix derived from the previous one.
     */
    open fun setTransform(matrix: PooledMatrix?) {
        this.matrix = matrix
        // The previous inverse is recycled before being replaced; the incoming matrix itself is
        // only stored, so its owner keeps responsibility for it.
        invertedMatrix?.recycle()
        invertedMatrix = matrix?.inverted()
        invalidate()
    }

    /**
     * Set the absolute X value from the left side.
     */
    open fun setX(x: Float) {
        getPosition()[0] = x
        invalidate()
    }

    /**
     * Set the absolute Y value from top.
     */
    open fun setY(y: Float) {
        getPosition()[1] = y
        invalidate()
    }

    protected fun mapRadius(radius: Float): Float {
        getMatrix()?.let { return it.mapRadius(radius) }
        return radius
    }

    /**
     * Get the bounds of the UI-element. The rect is obtained from a pool and should be recycled.
     */
    open val bounds: MultiRect
        get() = MultiRect.obtain(0f, 0f, worldWidth, worldHeight).also {
            // The caller owns the returned rect and must recycle it, as CornerFrame does after
            // each use.
            localMatrix.mapRect(it)
        }

    /**
     * Get touch vector.
     */
    val touchVector: TransformedVector
        get() {
            val v = TransformedVector.obtain()
            v.updateTransformationWithInts(transform, 1, 1)
            return v
        }

    protected open val clampedHeight: Float
        get() = height.coerceAtLeast(minHeight)

    /**
     * Width is clamped from below by minWidth, which has no setter here and stays 0 unless a
     * subclass changes this getter.
     */
    protected open fun getWidth(): Float = width.coerceAtLeast(minWidth)

    protected open val shouldApplyFilter: Boolean
        get() = shouldTint && defaultColor != 0 &&
                abs(ColorUtils.calculateLuminance(defaultColor) - ColorUtils.calculateLuminance(referenceColor)) < 0.3

    protected val localMatrix: PooledMatrix
        get() {
            val matrix = scratchMatrix
            matrix.reset()
            // The pivot offset is recomputed from the current size on each call, so anything
            // written into getPivotOffset() is overwritten here.
            matrix.postTranslate(getPosition()[0] - getPivotOffset()[0], getPosition()[1] - getPivotOffset()[1])
            matrix.postRotate(getRotation(), getPosition()[0], getPosition()[1])
            return matrix
        }

    protected fun getInverseMatrix(): PooledMatrix {
        val m = inverseMatrix
        localMatrix.invert(m)
        return m
    }

    protected fun getPivotOffset(): FloatArray {
        pivotOffset[0] = getWidth() * pivot[0]
        pivotOffset[1] = clampedHeight * pivot[1]
        return pivotOffset
    }

    protected open fun getPosition(): FloatArray = position

    protected fun getAnchorOffset(): FloatArray {
        anchorOffset[0] = worldWidth * pivot[0]
        anchorOffset[1] = worldHeight * pivot[1]
        return anchorOffset
    }

    protected val transform: PooledMatrix
        get() {
            val matrix = outputMatrix
            matrix.reset()
            // Unlike localMatrix, this uses worldPosition and the anchor from world size, so the
            // parent matrix scale is included.
            matrix.postTranslate(x - getAnchorOffset()[0], y - getAnchorOffset()[1])
            matrix.postRotate(worldRotation, x, y)
            return matrix
        }

    protected open fun getScratchPoint(): FloatArray = scratchPoint

    protected open val worldPosition: FloatArray
        get() {
            val point = getScratchPoint()
            // The mapped point is cached until the next invalidation; a change made only to the
            // matrix object passed to setTransform is not seen until setTransform or a position
            // setter runs again.
            if (dirty) {
                dirty = false
                point[0] = getPosition()[0]
                point[1] = getPosition()[1]
                getMatrix()?.mapPoints(point)
            }
            return point
        }

    open val x: Float
        get() = worldPosition[0]

    open val y: Float
        get() = worldPosition[1]

    protected fun mapAngle(degrees: Float): Float {
        getMatrix()?.let {
            return it.mapAngle(degrees)
        }
        return degrees
    }

    open fun getRotation(): Float = rotation

    open val worldRotation: Float
        get() = mapAngle(getRotation())

    open fun getMatrix(): PooledMatrix? = matrix

    open val worldWidth: Float
        get() = mapRadius(getWidth()).coerceAtLeast(minWorldWidth)

    open val worldHeight: Float
        get() = mapRadius(clampedHeight).coerceAtLeast(minWorldHeight)

    companion object {
        // Filter matrix to invert black and white
        protected val INVERT_FILTER = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)))
    }
}
