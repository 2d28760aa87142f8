/*
 * Keeps a point, radius, scale and rotation in two coordinate spaces, source and destination,
 * linked by a forward matrix and its inverse. Each quantity is held twice as a cached value with a
 * dirty flag. Writing one side stores it as clean and marks its partner dirty; reading a dirty
 * side recomputes it from the partner's stored value through the matrix. updateTransformation
 * installs a new matrix and sets each destination flag to the opposite of its source flag, so the
 * side last written stays and the other is recomputed. When isEnabled is true, reads and writes
 * take one reentrant lock, and normalized members scale positions by the context size and sizes by
 * its smaller side.
 */
package ly.img.android.pesdk.utils

import app.geometry.ObjectPool
import app.geometry.PooledMatrix
import app.geometry.Recyclable
import app.geometry.Resettable
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * isEnabled only switches locking; with it false no member takes the lock, and instances made by
 * the companion pool have it false.
 */
open class TransformedVector(val isEnabled: Boolean = false) : Recyclable, Resettable {
    /**
     * Both point fields are assigned in init from the two property fields declared below, which
     * already exist by then.
     */
    private val sourcePoint: CachedValue
    private val destinationPoint: CachedValue

    /**
     * Source point derived from the destination: the stored destination array is copied into this
     * array and mapped in place through the inverse matrix. Writing it marks the destination point
     * dirty.
     */
    private var sourcePointProperty: TransformedVector.CachedValue =
        CachedValue(floatArrayOf(0f, 0f),
            updateFromRaw = {
                destinationPoint.value.copyInto(it)
                inverseTransformation.mapPoints(it)
                it
            },
            onSet = {
                destinationPoint.isDirty = true
            })


    /**
     * Returns the cached array itself, refreshed from the source first when dirty. Writing into
     * the returned array changes the stored point without touching any dirty flag. The flag is
     * cleared before the recompute.
     */
    private fun getDestinationPoint(): FloatArray {
        val property = this.destinationPoint
        if (property.owner.isEnabled) {
            property.owner.lock.withLock {
                if (property.isDirty) {
                    property.isDirty = false
                    property.value = property.updateFromRaw(property.value)
                }
            }
        } else {
            if (property.isDirty) {
                property.isDirty = false
                property.value = property.updateFromRaw(property.value)
            }
        }
        return property.value
    }

    /**
     * Smaller context side, used as the unit for radius and scale; with 1920 by 1080 it is 1080,
     * so a normalized radius of 0.1 becomes 108.
     */
    private fun getMinScale(): Double {
        return minOf(sourceContextWidth, sourceContextHeight)
    }

    /**
     * Destination point derived from the source: the stored source array is copied into this array
     * and mapped through the forward matrix. Writing it marks the source point dirty.
     */
    private var destinationPointProperty: TransformedVector.CachedValue =
        CachedValue(floatArrayOf(0f, 0f),
            updateFromRaw = {
                sourcePoint.value.copyInto(it)
                transformation.mapPoints(it)
                it
            },
            onSet = {
                sourcePoint.isDirty = true
            })

    /**
     * Mirror of getDestinationPoint, refreshing from the stored destination through the inverse
     * matrix.
     */
    private fun getSourcePoint(): FloatArray {
        val property = this.sourcePoint
        if (property.owner.isEnabled) {
            property.owner.lock.withLock {
                if (property.isDirty) {
                    property.isDirty = false
                    property.value = property.updateFromRaw(property.value)
                }
            }
        } else {
            if (property.isDirty) {
                property.isDirty = false
                property.value = property.updateFromRaw(property.value)
            }
        }
        return property.value
    }




    /**
     * When isEnabled is true the caller must hold the lock; updateTransformation does so.
     */
    private fun applyTransformation(matrix: PooledMatrix?, width: Double, height: Double) {
        sourceContextWidth = width
        sourceContextHeight = height

        // A null matrix means identity, so source and destination values coincide.
        if (matrix == null) {
            transformation.reset()
        } else {
            transformation.set(matrix)
        }
        // The inverse is rebuilt on every update so that source values recomputed later match the
        // new forward matrix.
        transformation.invert(inverseTransformation)

        // If the source radius was last written (clean), the destination radius turns dirty and is
        // remapped from it. If the destination was last written, the source is dirty, so the
        // destination stays clean and the source is recomputed through the new inverse.
        destinationRadius.isDirty = !sourceRadius.isDirty
        destinationScale.isDirty = !sourceScale.isDirty
        destinationPoint.isDirty = !sourcePoint.isDirty
        destinationRotation.isDirty = !sourceRotation.isDirty
    }

    /**
     * NaN means "leave unchanged". Scale is always NaN here, so a finite r goes through
     * setDestinationRadiusAndScale and keeps the radius-to-scale ratio.
     */
    open fun setDestinationWithRotation(
        x: Float = Float.NaN,
        y: Float = Float.NaN,
        r: Float = Float.NaN,
        angle: Float = Float.NaN
    ) {
        setDestination(x, y, r, Float.NaN, angle)
    }

    /**
     * Non-finite arguments leave their value unchanged. Radius alone or scale alone goes through
     * the ratio-keeping setter. Both are stored independently when both are given, and neither
     * changes when both are missing.
     */
    open fun setDestination(x: Float, y: Float, radius: Float, scale: Float, rotation: Float) {
        if (isEnabled) {
            lock.withLock {
                if (radius.isFinite() && !scale.isFinite()) {
                    setDestinationRadiusAndScale(radius)
                } else if (radius.isFinite() && scale.isFinite()) {
                    setDestinationRadius(radius)
                    setDestinationScale(scale)
                } else if (!radius.isFinite() && scale.isFinite()) {
                    setDestinationRadiusAndScale(scale)
                }
                if (rotation.isFinite()) {
                    setDestinationRotation(rotation)
                }
                // The point is marked clean and its counterpart invalidated only if at least one
                // coordinate was given. Otherwise a stale destination point would be treated as
                // current. A stale point is brought up to date first, so a coordinate not given
                // keeps its current value.
                getDestinationPoint()
                var isDirty = false
                if (x.isFinite()) {
                    isDirty = true
                    destinationPoint.value[0] = x
                }
                if (y.isFinite()) {
                    isDirty = true
                    destinationPoint.value[1] = y
                }
                if (isDirty) {
                    destinationPoint.isDirty = false
                    destinationPoint.onSet()
                }
            }
        } else {
            // Same steps as the locked branch, without the lock.
            if (radius.isFinite() && !scale.isFinite()) {
                setDestinationRadiusAndScale(radius)
            } else if (radius.isFinite() && scale.isFinite()) {
                setDestinationRadius(radius)
                setDestinationScale(scale)
            } else if (!radius.isFinite() && scale.isFinite()) {
                setDestinationRadiusAndScale(scale)
            }
            if (rotation.isFinite()) {
                setDestinationRotation(rotation)
            }
            getDestinationPoint()
            var isDirty = false
            if (x.isFinite()) {
                isDirty = true
                destinationPoint.value[0] = x
            }
            if (y.isFinite()) {
                isDirty = true
                destinationPoint.value[1] = y
            }
            if (isDirty) {
                destinationPoint.isDirty = false
                destinationPoint.onSet()
            }

        }
    }

    /**
     * The parent is kept in listener.
     */
    override fun getParent(): Recyclable? {
        return listener
    }

    override fun setParent(parent: Recyclable?) {
        this.listener = parent
    }

    /**
     * The defaults give an identity matrix and a 1 by 1 context, where normalized and raw values
     * are equal.
     */
    open fun updateTransformation(
        matrix: PooledMatrix? = null,
        width: Double = 1.0,
        height: Double = 1.0
    ) {
        if (isEnabled) {
            lock.withLock {
                applyTransformation(matrix, width, height)
            }
        } else {
            applyTransformation(matrix, width, height)
        }
    }

    /**
     * Finalization hands the instance to the companion pool.
     */
    protected fun finalize() {
        Companion.recycle(this)
    }

    /**
     * Every pair ends up with both sides dirty and identity matrices, so nothing cached is treated
     * as current.
     */
    override fun reset() {
        inverseTransformation.reset()
        transformation.reset()
        sourceContextHeight = 1.0
        sourceContextWidth = 1.0
        sourceRadius.isDirty = true
        sourceScale.isDirty = true
        sourcePoint.isDirty = true
        sourceRotation.isDirty = true
        destinationRadius.isDirty = true
        destinationScale.isDirty = true
        destinationPoint.isDirty = true
        destinationRotation.isDirty = true
    }

    /**
     * Pool of reusable vectors.
     */
    companion object : ObjectPool<TransformedVector>(1000, { TransformedVector() }) {

        /**
         * Obtain an object from the pool.
         *
         * @see ObjectPool.obtain
         */
        @JvmStatic
        override fun obtain(): TransformedVector = super.obtain()
    }

    /**
     * Values are read through the getters, so printing recomputes dirty values and clears their
     * flags.
     */
    override fun toString(): String {
        return "TransformedVector(sourceContextWidth=$sourceContextWidth, sourceContextHeight=$sourceContextHeight, transformation=$transformation, sourceRotationRaw=${getSourceRotation()}, destinationRotationRaw=${getDestinationRotation()}, sourceRadiusRaw=${getSourceRadiusFitted()}, destinationRadiusRaw=${getDestinationRadiusFitted()}, sourcePositionRaw=${getSourcePoint()}, destinationPositionRaw=${getDestinationPoint()})"
    }

    /**
     * Reentrant, because setDestination, setSource and setSourceScaled hold it while calling
     * setters and getters that lock again.
     */
    private val lock: ReentrantLock = ReentrantLock()


    private var listener: Recyclable? = null

    /**
     * Context size that normalized positions are multiplied by; 1.0 makes them equal to raw
     * positions.
     */
    private var sourceContextWidth = 1.0
    private var sourceContextHeight = 1.0
    /**
     * The forward matrix maps source to destination; the inverse maps back.
     */
    private val transformation: PooledMatrix = PooledMatrix.obtainPermanent()
    private val inverseTransformation: PooledMatrix = PooledMatrix.obtainPermanent()

    private var sourceRotation: CachedFloat

    private var destinationRotation: CachedFloat

    private var sourceRadius: CachedFloat

    private var destinationRadius: CachedFloat

    private var sourceScale: CachedFloat

    private var destinationScale: CachedFloat

    /**
     * Clearing the own flag matters: left dirty, the next read would overwrite the written radius
     * with one recomputed from the source. onSet then marks the source radius dirty.
     */
    fun setDestinationRadius(radius: Float) {
        val property = this.destinationRadius
        if (property.owner.isEnabled) {
            property.owner.lock.withLock {
                property.value = radius
                property.isDirty = false
                property.onSet()
            }
        } else {
            property.value = radius
            property.isDirty = false
            property.onSet()
        }
    }

    /**
     * The defaults are evaluated at the call, through refreshing getters, so omitted arguments
     * keep their current source values. Radius and scale are passed as NaN and stay unchanged.
     */
    open fun setSourceWithRotation(posX: Float = getSourceX(), posY: Float = getSourceY(), angle: Float = getSourceRotation()) {
        setSource(posX, posY, Float.NaN, Float.NaN, angle)
    }

    /**
     * Unlike setDestination, the angle and both coordinates are stored as given, with no
     * finiteness check. No refresh of the point is needed, because both coordinates are
     * overwritten.
     */
    open fun setSource(posX: Float, posY: Float, radius: Float, scale: Float, angle: Float) {
        if (isEnabled) {
            lock.withLock {
                if (radius.isFinite() && !scale.isFinite()) {
                    setSourceRadiusAndScale(radius)
                } else if (radius.isFinite() && scale.isFinite()) {
                    setSourceRadius(radius)
                    setSourceScale(scale)
                } else if (!radius.isFinite() && scale.isFinite()) {
                    setSourceRadiusAndScale(scale)
                }

                setSourceRotation(angle)
                sourcePoint.value[0] = posX
                sourcePoint.value[1] = posY
                sourcePoint.isDirty = false
                sourcePoint.onSet()
            }
        } else {
            if (radius.isFinite() && !scale.isFinite()) {
                setSourceRadiusAndScale(radius)
            } else if (radius.isFinite() && scale.isFinite()) {
                setSourceRadius(radius)
                setSourceScale(scale)
            } else if (!radius.isFinite() && scale.isFinite()) {
                setSourceRadiusAndScale(scale)
            }

            setSourceRotation(angle)
            sourcePoint.value[0] = posX
            sourcePoint.value[1] = posY
            sourcePoint.isDirty = false
            sourcePoint.onSet()
        }
    }

    /**
     * Same store, clear and invalidate sequence as setDestinationRadius, on the source scale.
     */
    fun setSourceScale(scale: Float) {
        val property = this.sourceScale
        if (property.owner.isEnabled) {
            property.owner.lock.withLock {
                property.value = scale
                property.isDirty = false
                property.onSet()
            }
        } else {
            property.value = scale
            property.isDirty = false
            property.onSet()
        }
    }

    /**
     * The larger of radius and scale receives the new value, and the ratio is kept: radius 10 and
     * scale 5 give ratio 2, and 30 yields radius 30 and scale 15. A non-finite ratio, as with
     * scale 0, falls back to 1.
     */
    fun setSourceRadiusAndScale(radiusWithScale: Float) {
        val latestScale = (getSourceRadius() / getSourceScale()).takeIf { it.isFinite() } ?: 1f
        if (getSourceRadius() >= getSourceScale()) {
            setSourceRadius(radiusWithScale)
            setSourceScale(radiusWithScale / latestScale)
        } else {
            setSourceRadius(radiusWithScale * latestScale)
            setSourceScale(radiusWithScale)
        }
    }

    /**
     * Same sequence as setSourceScale, on the source rotation; onSet marks the destination
     * rotation dirty.
     */
    fun setSourceRotation(rotation: Float) {
        val property = this.sourceRotation
        if (property.owner.isEnabled) {
            property.owner.lock.withLock {
                property.value = rotation
                property.isDirty = false
                property.onSet()
            }
        } else {
            property.value = rotation
            property.isDirty = false
            property.onSet()
        }
    }

    fun setSourceRadius(radius: Float) {
        val property = this.sourceRadius
        if (property.owner.isEnabled) {
            property.owner.lock.withLock {
                property.value = radius
                property.isDirty = false
                property.onSet()
            }
        } else {
            property.value = radius
            property.isDirty = false
            property.onSet()
        }
    }

    /**
     * Normalized counterpart of setSource: with a 1920 by 1080 context, posX 0.5 stores 960, posY
     * 0.5 stores 540, and radius 0.1 stores 108. Non-finite arguments leave their value unchanged.
     */
    open fun setSourceScaled(posX: Double, posY: Double, radius: Double, scale: Double, angle: Float) {
        if (isEnabled) {
            lock.withLock {
                if (radius.isFinite() && !scale.isFinite()) {
                    setSourceRadiusAndScale((radius * getMinScale()).toFloat())
                } else if (radius.isFinite() && scale.isFinite()) {
                    setSourceRadius((radius * getMinScale()).toFloat())
                    setSourceScale((scale * getMinScale()).toFloat())
                } else if (!radius.isFinite() && scale.isFinite()) {
                    setSourceRadiusAndScale((scale * getMinScale()).toFloat())
                }
                if (angle.isFinite()) {
                    setSourceRotation(angle)
                }
                // A stale point is brought up to date first, so a coordinate not given keeps its
                // current value.
                getSourcePoint()
                // Each given coordinate marks the point clean and invalidates the destination on
                // its own.
                if (posX.isFinite()) {
                    sourcePoint.value[0] = (posX * sourceContextWidth).toFloat()
                    sourcePoint.isDirty = false
                    sourcePoint.onSet()
                }
                if (posY.isFinite()) {
                    sourcePoint.value[1] = (posY * sourceContextHeight).toFloat()
                    sourcePoint.isDirty = false
                    sourcePoint.onSet()
                }
            }
        } else {
            if (radius.isFinite() && !scale.isFinite()) {
                setSourceRadiusAndScale((radius * getMinScale()).toFloat())
            } else if (radius.isFinite() && scale.isFinite()) {
                setSourceRadius((radius * getMinScale()).toFloat())
                setSourceScale((scale * getMinScale()).toFloat())
            } else if (!radius.isFinite() && scale.isFinite()) {
                setSourceRadiusAndScale((scale * getMinScale()).toFloat())
            }
            if (angle.isFinite()) {
                setSourceRotation(angle)
            }
            getSourcePoint()
            if (posX.isFinite()) {
                sourcePoint.value[0] = (posX * sourceContextWidth).toFloat()
                sourcePoint.isDirty = false
                sourcePoint.onSet()
            }
            if (posY.isFinite()) {
                sourcePoint.value[1] = (posY * sourceContextHeight).toFloat()
                sourcePoint.isDirty = false
                sourcePoint.onSet()
            }
        }
    }

    /**
     * Normalized radius through the ratio-keeping setter, so scale follows in proportion.
     */
    fun setSourceRadiusScaled(radius: Double) {
        setSourceRadiusAndScale((radius * getMinScale()).toFloat())

    }


    /**
     * Converts the integer context size to Double and delegates.
     */
    open fun updateTransformationWithInts(matrix: PooledMatrix?, width: Int, height: Int) {
        updateTransformation(matrix, width.toDouble(), height.toDouble())
    }

    /**
     * Returns the instance to the companion pool.
     */
    override fun recycle() {
        Companion.recycle(this)
    }

    fun setDestinationScale(scale: Float) {
        val property = this.destinationScale
        if (property.owner.isEnabled) {
            property.owner.lock.withLock {
                property.value = scale
                property.isDirty = false
                property.onSet()
            }
        } else {
            property.value = scale
            property.isDirty = false
            property.onSet()
        }
    }

    /**
     * These getters recompute from the source through the forward matrix when dirty.
     */
    fun getDestinationScale() = destinationScale.getCurrentValue()

    fun getDestinationRadius() = destinationRadius.getCurrentValue()

    fun getDestinationX(): Float = getDestinationPoint()[0]
    fun getDestinationY(): Float = getDestinationPoint()[1]

    /**
     * Both coordinates are overwritten, so no refresh of a stale point is needed first.
     */
    open fun setDestinationPoint(x: Float, y: Float) {
        if (isEnabled) {
            lock.withLock {
                destinationPoint.value[0] = x
                destinationPoint.value[1] = y
                destinationPoint.isDirty = false
                destinationPoint.onSet()
            }
        } else {
            destinationPoint.value[0] = x
            destinationPoint.value[1] = y
            destinationPoint.isDirty = false
            destinationPoint.onSet()
        }
    }

    /**
     * The current point is refreshed by the getters, which take the lock themselves, and then
     * offset: (10, 20) moved by (5, -3) becomes (15, 17) and marks the source point dirty.
     */
    open fun translateDestination(dx: Float, dy: Float) {
        val nx = getDestinationX()
        val ny = getDestinationY()
        if (isEnabled) {
            lock.withLock {
                destinationPoint.value[0] = nx + dx
                destinationPoint.value[1] = ny + dy
                destinationPoint.isDirty = false
                destinationPoint.onSet()
            }
        } else {
            destinationPoint.value[0] = nx + dx
            destinationPoint.value[1] = ny + dy
            destinationPoint.isDirty = false
            destinationPoint.onSet()
        }

    }

    /**
     * A non-finite radius yields the scale, and a non-finite scale yields the radius; otherwise
     * the larger wins, so radius 15 with scale 30 gives 30.
     */
    fun getDestinationRadiusFitted() = when {
        getDestinationRadius().run { isInfinite() || isNaN() } -> getDestinationScale()
        getDestinationScale().run { isInfinite() || isNaN() } -> getDestinationRadius()
        else -> maxOf(getDestinationRadius(), getDestinationScale())
    }

    fun getDestinationRotation() = destinationRotation.getCurrentValue()

    /**
     * Same ratio-keeping rule as setSourceRadiusAndScale, on destination values refreshed first
     * through the getters.
     */
    fun setDestinationRadiusAndScale(radiusWithScale: Float) {
        val latestScale = (getDestinationRadius() / getDestinationScale()).takeIf { it.isFinite() }
            ?: 1f

        if (getDestinationRadius() >= getDestinationScale()) {
            setDestinationRadius(radiusWithScale)
            setDestinationScale(radiusWithScale / latestScale)
        } else {
            setDestinationRadius(radiusWithScale * latestScale)
            setDestinationScale(radiusWithScale)
        }
    }

    fun setDestinationRotation(rotation: Float) {
        val property = this.destinationRotation
        if (property.owner.isEnabled) {
            property.owner.lock.withLock {
                property.value = rotation
                property.isDirty = false
                property.onSet()
            }
        } else {
            property.value = rotation
            property.isDirty = false
            property.onSet()
        }
    }

    /**
     * Normalized getters divide by the same factors that setSourceScaled multiplies by, and return
     * Double because the context size is Double.
     */
    fun getSourceScaleNormalized() = getSourceScale() / getMinScale()

    fun getSourceXNormalized() = getSourcePoint()[0] / sourceContextWidth
    fun getSourceYNormalized() = getSourcePoint()[1] / sourceContextHeight

    fun getSourceRadiusFittedNormalized() = getSourceRadiusFitted() / getMinScale()

    fun getSourceRadiusNormalized() = getSourceRadius() / getMinScale()

    fun getSourceScale() = sourceScale.getCurrentValue()

    fun getSourceX() = getSourcePoint()[0]

    fun getSourceY() = getSourcePoint()[1]

    /**
     * Same selection rule as getDestinationRadiusFitted, on source values.
     */
    fun getSourceRadiusFitted() = when {
        getSourceRadius().run { isInfinite() || isNaN() } -> getSourceScale()
        getSourceScale().run { isInfinite() || isNaN() } -> getSourceRadius()
        else -> maxOf(getSourceRadius(), getSourceScale())
    }

    fun getSourceRotation(): Float {
        return sourceRotation.getCurrentValue()
    }

    fun getSourceRadius(): Float {
        return sourceRadius.getCurrentValue()
    }

    /**
     * A float derived from its counterpart value, recomputed lazily when marked dirty.
     */
    protected abstract inner class CachedFloat(
        value: Float,
        val onSet: () -> Unit
    ) {
        /**
         * True means the value must be recomputed from its partner on the next read; every value
         * starts that way.
         */
        var isDirty = true
        val owner: TransformedVector
            get() = this@TransformedVector

        var value = value

        /**
         * Receives the currently cached value. The implementations in init ignore it and read the
         * partner's stored value directly, without refreshing the partner.
         */
        abstract fun computeValue(value: Float): Float
        /**
         * Clears the flag and then recomputes under the lock when enabled, and returns the cached
         * value.
         */
        fun getCurrentValue(): Float {
            if (owner.isEnabled) {
                owner.lock.withLock {
                    if (isDirty) {
                        isDirty = false
                        value = computeValue(value)
                    }
                }
            } else {
                if (isDirty) {
                    isDirty = false
                    value = computeValue(value)
                }
            }
            return value
        }


    }

    /**
     * Point counterpart of CachedFloat. Refreshing is done by getSourcePoint and
     * getDestinationPoint; updateFromRaw fills the given array in place and returns it, so no
     * array is allocated per refresh.
     */
    protected inner class CachedValue(
        value: FloatArray,
        val updateFromRaw: (FloatArray) -> FloatArray,
        val onSet: () -> Unit
    ) {
        var isDirty = true
        val owner: TransformedVector
            get() = this@TransformedVector
        var value = value
    }

    /**
     * Runs after all property initializers, so the lock, matrices and point properties exist. The
     * lambdas below reach their partners only when invoked, so the order of assignment here does
     * not matter.
     */
    init {
        destinationPoint = destinationPointProperty


        // Destination radius and scale use mapRadius on the source's stored value, and rotation
        // uses mapAngle; each onSet marks its source partner dirty.
        destinationRadius = object : CachedFloat(0f, {
            sourceRadius.isDirty = true
        }) {

            override fun computeValue(value: Float): Float {
                return transformation.mapRadius(sourceRadius.value)
            }
        }

        destinationScale = object : CachedFloat(0f, {
            sourceScale.isDirty = true
        }) {
            override fun computeValue(value: Float): Float {
                return transformation.mapRadius(sourceScale.value)
            }
        }

        destinationRotation = object : CachedFloat(0f, {
            sourceRotation.isDirty = true
        }) {
            override fun computeValue(value: Float): Float {
                return transformation.mapAngle(sourceRotation.value)
            }
        }

        // Source values are the reverse mappings through the inverse matrix, and each onSet marks
        // its destination partner dirty.
        sourceRotation = object : CachedFloat(0f, {
            destinationRotation.isDirty = true
        }) {
            override fun computeValue(value: Float): Float {
                return inverseTransformation.mapAngle(destinationRotation.value)
            }
        }

        sourceScale = object : CachedFloat(0f, {
            destinationScale.isDirty = true
        }) {
            override fun computeValue(value: Float): Float {
                return inverseTransformation.mapRadius(destinationScale.value)
            }
        }

        sourceRadius = object : CachedFloat(0f, {
            destinationRadius.isDirty = true
        }) {
            override fun computeValue(value: Float): Float {
                return inverseTransformation.mapRadius(destinationRadius.value)
            }
        }

        sourcePoint = sourcePointProperty
    }

}
