/*
 * Describes a render region, transform matrix, preview flag and scale as a pooled, reusable object
 * that is built fluently and read as a finished request. Sizes come from the region divided by
 * totalScale, which is the product of its own scale and the scale taken over through copyFrom.
 * Instances come from RequestPool.obtain, which copies a parent request, and go back through
 * recycle, while onRecycled resets the fields.
 */
package render.request

import app.geometry.MultiRect
import app.geometry.ObjectPool
import app.geometry.PooledMatrix
import app.geometry.Recyclable
import kotlin.math.abs
import kotlin.math.roundToInt

class Request private constructor() : RequestBuilder, RenderRequest {
    override var isPreviewMode = false
        private set
    /**
     * Holds the total scale of the request this one was copied from, so scales compound down a
     * chain of derived requests.
     */
    private var preStepSourceSample = 1f
    private var scale = 1f
    override val totalScale: Float
        get() = scale * preStepSourceSample
    override val region: MultiRect = MultiRect.obtainPermanent()
    /**
     * Region in scaled pixel space; it is refreshed only by setRegion, copyFrom and onRecycled, so
     * a scale change made afterwards shows up only after the next of these calls.
     */
    val inTextureRegion: MultiRect = MultiRect.obtainPermanent()
    override val transformation: PooledMatrix =
        PooledMatrix.obtainPermanent()
    private var target: Recyclable? = null

    init {
        onRecycled()
    }

    /**
     * Covers the same fields equals compares, except scale and target, and the float, which equals
     * compares with a 0.0001 tolerance, so an exact hash of it would split equal requests.
     */
    override fun hashCode(): Int {
        var result = 31
        result = 31 * result + region.hashCode()
        result = 31 * result + transformation.hashCode()
        result = 31 * result + isPreviewMode.hashCode()
        return result
    }

    override fun setPreviewMode(previewMode: Boolean): RequestBuilder {
        isPreviewMode = previewMode
        return this
    }

    override fun asRequest(): RenderRequest {
        return this
    }

    override fun onRecycled() {
        isPreviewMode = false
        setScale(1f)
        preStepSourceSample = 1f
        transformation.reset()
        region.reset()
        updateInTextureRegion()
    }

    override fun getParent(): Recyclable? {
        return target
    }

    override fun setRegion(rect: MultiRect): RequestBuilder {
        region.copyFrom(rect)
        updateInTextureRegion()
        return this
    }

    /**
     * Example: region width 101 with totalScale 2 gives 50.5, rounded to 51.
     */
    override val width: Int
        get() = (region.getWidth() / totalScale).roundToInt()

    override fun setParent(target: Recyclable?) {
        this.target = target
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    override val height: Int
        get() = (region.getHeight() / totalScale).roundToInt()

    /**
     * Divides each edge by the ratio of region size to rounded size, e.g. width 200 at totalScale
     * 2 gives width 100 and ratio 2, so left 40 becomes 20.
     */
    private fun updateInTextureRegion() {
        val xScale: Float = region.getWidth() / width
        val yScale: Float = region.getHeight() / height
        inTextureRegion.run {
            setTopClamped(region.getTop() / yScale)
            setLeftClamped(region.getLeft() / xScale)
            setRightClamped(region.getRight() / xScale)
            setBottomClamped(region.getBottom() / yScale)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Request
        if (region != other.region) return false
        if (isPreviewMode != other.isPreviewMode) return false
        if (transformation != other.transformation) return false
        // Scales within 0.0001 of each other count as equal; scale and target are not compared at
        // all.
        if (abs(preStepSourceSample - other.preStepSourceSample) > 0.0001f) return false
        return true
    }

    override fun setTransformation(matrix: PooledMatrix): RequestBuilder {
        transformation.set(matrix)
        return this
    }

    fun copyFrom(request: RenderRequest) {
        region.copyFrom(request.region)
        isPreviewMode = request.isPreviewMode
        transformation.set(request.transformation)
        // Takes the parent's totalScale, not its preStepSourceSample, and leaves its own scale as
        // is: a parent at totalScale 2 followed by withScale(0.5) gives totalScale 1.
        preStepSourceSample = request.totalScale
        updateInTextureRegion()
    }

    override fun withScale(scale: Float): RequestBuilder {
        setScale(scale)
        return this
    }

    override fun toString(): String {
        return "Request(" +
                "preStepSourceSample=" + preStepSourceSample + ", " +
                "region=" + region + ", " +
                "isPreviewMode=" + isPreviewMode + ", " +
                "inTextureRegion=" + inTextureRegion + ", " +
                "transformation=" + transformation + ", " +
                ")"
    }

    override fun recycle() {
        RequestPool.recycle(this)
    }

    companion object RequestPool : ObjectPool<Request>(1000, { Request() }) {
        // Takes a pooled or new instance and copies dependOn into it, so the caller gets a request
        // derived from the parent.
        fun obtain(dependOn: RenderRequest): Request {
            val recycled = super.obtain()
            recycled.copyFrom(dependOn)
            return recycled
        }
    }
}
