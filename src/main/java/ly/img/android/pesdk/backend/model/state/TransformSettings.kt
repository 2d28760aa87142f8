/*
 * Keeps the crop, rotation, mirroring and crop-aspect state of the edited image as delegated
 * setting properties, and turns the stored relative crop rect into absolute image coordinates on
 * demand. Reads go through getCropRect, which serves a cached absolute rect until a setter clears
 * cacheValid. Recomputation maps the relative rect onto the source image bounds and, by default,
 * fits it to the current aspect and rotation in fitCropRectToAspect. Writers such as
 * applyCropRect, setAspect, setOrientationAndReset, setRotationDegrees and setHorizontalFlip
 * change the properties, invalidate the cache and emit named change events. initFromLoadState must
 * run once the source size is known, since it sets the image bounds and the minimum relative crop
 * size used by applyCropRect.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import app.geometry.MultiRect
import app.geometry.PooledMatrix
import app.geometry.RelativeRect
import config.ConfigKey
import app.editor.CropOverlayLayer
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Holds the crop rect, the rotation, the mirroring and the crop aspect of the image.
 */
open class TransformSettings : AbsLayerSettings {

    constructor() : super()

    /**
     * Multiple of 90 degrees set by setRotationDegrees or setOrientationAndReset; it can be
     * negative after setRotationDegrees with a negative value, which getRotation evens out by
     * adding 360.
     */
    protected var orientationRotationValue: Int by ImglySettings.Property(
        0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Selected crop aspect; null means none is chosen, so getCurrentAspect derives one from the
     * crop rect and the asset registry.
     */
    private var aspect: CropAspectAsset? by ImglySettings.Property(
        null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * -1.0 is a sentinel for using the source image's own aspect, see getAspectRatioValue.
     * Inverting it in setOrientationAndReset keeps the sentinel, since 1.0 / -1.0 is -1.0.
     */
    private var explicitAspectRatio: Double by ImglySettings.Property(
        -1.0, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf(), null, null, null, null, null
    )

    private var horizontalFlippedValue: Boolean by ImglySettings.Property(
        false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Set by setAspect to the opposite of the asset's isFixed; setOrientationAndReset uses it to
     * decide whether a quarter-turned crop must match a registry asset.
     */
    private var hasFixedAspect: Boolean by ImglySettings.Property(
        false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Remainder of the rotation beyond orientationRotationValue, in degrees; getRotation adds it,
     * and no range is enforced on it.
     */
    private var orientationOffset: Float by ImglySettings.Property(
        0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Crop rect as fractions of the source image, starting as the full image; absolute values are
     * derived from it in getCropRect.
     */
    private var currentRelativeCropRect: RelativeRect by ImglySettings.Property(
        RelativeRect(
            0.0,
            0.0,
            1.0,
            1.0,
            1.0
        ), RelativeRect::class.java, RevertStrategy.CLONE_REVERT, true, arrayOf(), null, null, null, null, null
    )
    /**
     * Last absolute crop rect computed by getCropRect, guarded by cropRectLock; an empty rect
     * counts as no cache even while cacheValid is set.
     */
    private val cachedCropRect = MultiRect.obtainPermanent(0f, 0f, 0f, 0f)
    /**
     * Cleared by the methods that change crop, aspect, rotation, flip or image bounds, so the next
     * getCropRect recomputes.
     */
    private val cacheValid = AtomicBoolean(false)
    /**
     * Source image bounds in pixels, filled lazily by getSourceImageRect and replaced by
     * initFromLoadState; guarded by imageRectLock.
     */
    private val imageRect = Rect()
    /**
     * Scratch rect for mapping a screen rect back into image coordinates in
     * setCurrentRelativeCropRect; reused across calls.
     */
    private val relativeImageRect = RectF()
    /**
     * When not null, getCurrentAspect chooses between this and forceLandscapeCrop by the crop's
     * width-to-height ratio instead of searching the registry.
     */
    private var forcePortraitCrop: CropAspectAsset? by ImglySettings.Property(
        null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    private var forceLandscapeCrop: CropAspectAsset? by ImglySettings.Property(
        null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )
    /**
     * Scratch matrix reused by fitCropRectToAspect; each use resets it with setRotate first.
     */
    private val cachedTransformation = PooledMatrix.obtainPermanent()
    /**
     * Fair read-write locks: one for the image bounds, one for the rotation pair, one for the crop
     * cache.
     */
    private val imageRectLock = ReentrantReadWriteLock(true)
    private val rotationLock = ReentrantReadWriteLock(true)
    private val cropRectLock = ReentrantReadWriteLock(true)

    /**
     * Indicates if a crop mask to visualize should be shown.
     */
    private var isCropMaskEnabled: Boolean by ImglySettings.Property(
        false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Indicates if the crop mask should be applied to the final image as well.
     */
    private var shouldExportWithCropMask: Boolean by ImglySettings.Property(
        false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * The color of the crop mask to use if enabled.
     */
    var cropMaskColor: Int by ImglySettings.Property(
        Color.TRANSPARENT, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )
        /**
         * Written only by setAspect, from the selected asset's color.
         */
        private set

    /**
     * The corner radius of the crop mask.
     */
    private var cropMaskCornerRadius: Float by ImglySettings.Property(
        0.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    init {
        notifyChanged("TransformSettings.CROP_RECT")
    }

    fun isEnabled(): Boolean {
        // onStateRestored resets the state only while this returns true.
        return hasConfigKey(ConfigKey.TRANSFORM)
    }

    /**
     * Adds nothing beyond the base binding.
     */
    override fun onBind(stateHandler: StateHandler) {
        super.onBind(stateHandler)
    }

    /**
     * Returns the image bounds, read from the [LoadState] the first time it is needed.
     */
    private fun getSourceImageRect(): Rect {
        // The bounds are read from LoadState only while empty; a zero-size source leaves the rect
        // empty, so the lookup repeats on later calls.
        if (imageRect.isEmpty) {
            imageRectLock.write {
                val sourceSize = getStateModel(LoadState::class.java).getSourceSize()
                imageRect.set(0, 0, sourceSize.width, sourceSize.height)
            }
        }
        return imageRect
    }

    /**
     * Returns current [MultiRect] in the image coordinate system.
     */
    open fun getCropRect(): MultiRect {
        // The rect comes from the pool and is handed to the caller, who recycles it, as
        // getTransformation does.
        return getCropRect(MultiRect.obtain())
    }

    /**
     * Writes the current crop rect in the image coordinate system into [multiRect],
     * using the cached value while it is valid.
     */
    open fun getCropRect(multiRect: MultiRect): MultiRect {

        cropRectLock.read {
            // Fast path under the shared lock: a valid, non-empty cache is copied out without
            // recomputation.
            if (cacheValid.get() && !cachedCropRect.isEmpty) {
                multiRect.copyFrom(cachedCropRect)
                return multiRect
            }
        }
        // Slow path: compareAndSet marks the cache valid and reports whether it was invalid; if
        // so, or if the cache is still empty, the rect is recomputed into multiRect and copied
        // into the cache. Otherwise another thread refilled it between the two locks and the
        // cached value is copied out.
        cropRectLock.write {
            if (cacheValid.compareAndSet(false, true) || cachedCropRect.isEmpty) {
                imageRectLock.read {
                    cachedCropRect.copyFrom(getCropRect(multiRect, getSourceImageRect()))
                    cacheValid.set(true)
                }
            } else {
                multiRect.copyFrom(cachedCropRect)
            }
        }
        return multiRect
    }

    /**
     * Turns the image about the crop center by the current rotation, then mirrors it horizontally
     * about that center when flipped. The returned matrix is obtained from the pool and not
     * recycled here; the temporary crop rect is.
     */
    open fun getTransformation(): PooledMatrix {
        val cropRect = getCropRect()
        val cx = cropRect.centerX()
        val cy = cropRect.centerY()
        cropRect.recycle()
        val transformation = PooledMatrix.obtain()
        // The rotation counts counter-clockwise (rotateClockwise turns 0 into 270), the matrix clockwise.
        transformation.setRotate(-getRotation(), cx, cy)
        if (isFlipped()) transformation.postScale(-1f, 1f, cx, cy)
        return transformation
    }

    /**
     * Returns the current crop rect mapped with [transformation].
     */
    open fun getCropRectWithTransform(transformation: PooledMatrix): MultiRect {
        // The rect is newly obtained from the pool; its prior content does not matter, since
        // applyTransformation overwrites it with the fitted crop before mapping.
        imageRectLock.read {
            val inOutImage = MultiRect.obtain()
            return applyTransformation(inOutImage, transformation, getSourceImageRect())
        }
    }

    /**
     * Transform [cropRect] from the current image coordinate system into the views coordinate
     * system with the current [transformation]
     */
    open fun transformCropRect(cropRect: MultiRect, transformation: PooledMatrix): MultiRect =
        imageRectLock.read { applyTransformation(cropRect, transformation, getSourceImageRect()) }

    /**
     * Computes an absolute cropRect in image coordinate system from the applied relative crop rect
     *
     * @param multiRect crop rect safe to set to result
     * @param useFallback if true, the rect is fitted to the current aspect and the rotated image
     *
     * @return [multiRect]
     */
    open fun getCropRect(
        multiRect: MultiRect,
        imageRect: Rect,
        useFallback: Boolean = true
    ): MultiRect {
        currentRelativeCropRect.mapToRect(multiRect, imageRect)
        // With useFallback false the mapped rect is returned unfitted, which isCropAspectChanged
        // relies on.
        if (useFallback) {
            fitCropRectToAspect(multiRect, imageRect)
        }
        return multiRect
    }

    open fun getAspectRatioValue(): Double {
        // -1.0 marks no explicit ratio, so the source image's own aspect is used.
        return if (explicitAspectRatio == -1.0)
            getStateModel(LoadState::class.java).getSourceSize().aspect else explicitAspectRatio
    }

    fun getCurrentAspect(): CropAspectAsset {
        var bestAsset: CropAspectAsset? = aspect
        if (bestAsset == null) {
            val assetConfig: AssetConfig = getStateModel(AssetConfig::class.java)
            val loadState: LoadState = getStateModel(LoadState::class.java)
            // Crop sides of 1 pixel or less fall back to the source size; if either side is still
            // zero, free crop is returned.
            val cropRect = currentRelativeCropRect.mapToRect(MultiRect.obtain(), getSourceImageRect())
            val width = if (cropRect.width() > 1) cropRect.width() else loadState.getSourceSize().width.toFloat()

            val height = if (cropRect.height() > 1) cropRect.height() else loadState.getSourceSize().height.toFloat()
            cropRect.recycle()

            if (height == 0f || width == 0f) return CropAspectAsset.FREE_CROP

            if (forcePortraitCrop == null) {
                val currentRatio = width / height

                var bestDif = Float.MAX_VALUE

                // Registry order matters: the first asset with isFixed set is taken at once;
                // otherwise the closest ratio wins, e.g. a 1600×900 crop (1.78) against assets
                // 1.0, 1.33 and 1.78 gives 1.78.
                for (ratioAsset in assetConfig.getAssetRegistry(CropAspectAsset::class.java)) {
                    val dif = abs(ratioAsset.aspect.toFloat() - currentRatio)

                    if (ratioAsset.isFixed) {
                        bestAsset = ratioAsset
                        break
                    } else if (bestDif > dif) {
                        bestDif = dif
                        bestAsset = ratioAsset
                    }
                }
            } else {
                // With forcePortraitCrop set, a crop wider than tall takes forcePortraitCrop and
                // any other takes forceLandscapeCrop; a null forceLandscapeCrop ends in the
                // exception below.
                bestAsset = if (width / height > 1) forcePortraitCrop else forceLandscapeCrop
            }

            // Reached when the registry is empty or the chosen forced asset is null.
            if (bestAsset == null)
                throw IllegalArgumentException("No CropAspectAsset found, please define one.")
        }
        return bestAsset
    }

    open fun isCropAspectChanged(): Boolean {
        // Compares against the raw mapped crop, not the fitted one. Example: a 1.5 asset without
        // isFixed and a 1200×1000 crop (1.2) differ by 0.3, above the 0.01 tolerance, so this
        // returns true; an asset with isFixed set gives false.
        val aspect = aspect ?: getCurrentAspect()
        val cropRect = getCropRect(MultiRect.obtain(), getSourceImageRect(), false)
        val currentCropRatio = cropRect.width() / cropRect.height()
        cropRect.recycle()

        val dif = abs(aspect.aspect.toFloat() - currentCropRatio)

        return !aspect.isFixed && dif > 0.01
    }

    /**
     * Returns combined rotation value between [orientationRotationValue] and
     * [orientationOffset]
     *
     * @return the Rotation in degree
     */
    fun getRotation(): Float {
        rotationLock.read {
            // Adding 360 before the modulo keeps results non-negative for sums down to -360, e.g.
            // orientation -90 and offset -10 give 260.
            return ((orientationRotationValue.toFloat() + orientationOffset + 360) % 360)
        }
    }

    open fun hasFixedAspect() = hasFixedAspect

    /** The rotation can't be changed; this editor sets no rotation lock. */
    fun isRotationLocked() = false

    open fun getOrientationRotation() = orientationRotationValue

    fun isFlipped() = horizontalFlippedValue

    fun hasChanges(): Boolean {
        // Reports no changes only when the crop is near the full image, the offset is within 0.001
        // degrees, no aspect or one with isFixed is selected, the orientation is 0 and nothing is
        // mirrored.
        if (currentRelativeCropRect.isNear(0.0, 0.0, 1.0, 1.0) &&
            !(abs(orientationOffset) > 0.001f)
        ) {
            val aspect = aspect
            if ((aspect == null || aspect.isFixed) &&
                orientationRotationValue == 0 &&
                !horizontalFlippedValue
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Fits the crop rect in place in two steps. First, for an asset without isFixed, one side is
     * trimmed to the asset's ratio. Second, the size is capped, keeping that ratio, at what the
     * rotated view box allows inside the image, and the rect is recentered against the image
     * bounds.
     */
    private fun fitCropRectToAspect(inOutImage: MultiRect, imageRect: Rect) {
        var newWidth = inOutImage.width().toDouble()
        var newHeight = inOutImage.height().toDouble()
        var needsFitting = false

        var currentCropRatio = newWidth / newHeight
        val currAspect = getCurrentAspect()

        if (!currAspect.isFixed) {
            val newAspect = currAspect.aspect.toDouble()
            if (currentCropRatio != newAspect) {
                // A wider target trims the height and a narrower one trims the width, so the rect
                // only shrinks: 400×200 (ratio 2) against ratio 1 becomes 200×200.
                if (newAspect >= currentCropRatio) {
                    newHeight = newWidth / newAspect
                    needsFitting = true
                } else if (newAspect < currentCropRatio) {
                    newWidth = newHeight * newAspect
                    needsFitting = true
                }
                // From here the target ratio drives the size cap below.
                currentCropRatio = newAspect
            }
        }

        // rotatedViewBox receives the result of mapRectToFit for the crop rotated about its own
        // center within the image bounds; its width and height bound the crop size.
        val rotatedViewBox = MultiRect.obtainCopy(inOutImage)
        cachedTransformation.setRotate(getRotation(), inOutImage.centerX(), inOutImage.centerY())
        cachedTransformation.mapRectToFit(rotatedViewBox, imageRect, true)
        val width = rotatedViewBox.width().toDouble()
        val height = rotatedViewBox.height().toDouble()
        val currentRatio = width / height

        // The crop is scaled down along the limiting side, keeping currentCropRatio: with ratio
        // 1.5 and a 600×500 box (1.2), a crop 900 wide becomes 600×400.
        if (currentCropRatio >= currentRatio && newWidth > width) {
            newHeight = width / currentCropRatio
            newWidth = width
            needsFitting = true
        } else if (currentCropRatio <= currentRatio && newHeight > height) {
            newWidth = height * currentCropRatio
            newHeight = height
            needsFitting = true
        }

        if (needsFitting) {
            // Resizes around the current center, so only the size changes here.
            inOutImage.set(
                    (inOutImage.centerX() - newWidth / 2.0).toFloat(),
                    (inOutImage.centerY() - newHeight / 2.0).toFloat(),
                    (inOutImage.centerX() + newWidth / 2.0).toFloat(),
                    (inOutImage.centerY() + newHeight / 2.0).toFloat())
        }

        // Rotates the fitted rect, limits that box to the image bounds with limitTo, and moves the
        // crop's center to the limited box's center.
        rotatedViewBox.copyFrom(inOutImage)
        cachedTransformation.setRotate(getRotation(), rotatedViewBox.centerX(), rotatedViewBox.centerY())
        cachedTransformation.mapRect(rotatedViewBox)
        rotatedViewBox.limitTo(imageRect)
        inOutImage.centerAt(rotatedViewBox.centerX(), rotatedViewBox.centerY())
        rotatedViewBox.recycle()
    }

    /**
     * Applies transform and aspect ratio for the crop box
     */
    open fun applyTransformation(cropRect: MultiRect,
                                 transformation: PooledMatrix,
                                 imageRect: Rect): MultiRect {
        // Ignores the incoming contents of cropRect: it is first overwritten with the fitted crop
        // rect, then mapped by the matrix.
        getCropRect(cropRect, imageRect)
        transformation.transformRect(cropRect, false)
        return cropRect
    }

    fun getOrientationOffsetValue() = orientationOffset

    /**
     * Returns current [RelativeRect] in the image coordinate system.
     * [imageRect] should be in the image coordinate system.
     */
    open fun getRelativeCropRect(imageRect: Rect): RelativeRect {
        // Has side effects: the fitted absolute rect is written back into the stored relative
        // rect, goes through applyCropRect's minimum size and change event, and the cache is
        // cleared. The returned object is the one read from currentRelativeCropRect and passed to
        // applyCropRect.
        val imgCropRect = MultiRect.obtain()
        val absolute = getCropRect(imgCropRect, imageRect)
        val relative = currentRelativeCropRect
        relative.setFromRect(imageRect, absolute)
        applyCropRect(relative)
        absolute.recycle()
        cacheValid.set(false)
        return relative
    }

    override fun onStateRestored() {
        super.onStateRestored()
        // Restored state is reset only while the transform config key is present.
        if (isEnabled())
            reset()
    }

    override fun restoreState(saveState: Settings.SavedState) {
        super.restoreState(saveState)
        // Restored values may differ from what the cache was built from, so it is cleared.
        cacheValid.set(false)
    }

    open fun resetCropRect() {
        // Only emits the event; no crop value is changed here.
        notifyChanged("TransformSettings.CROP_RECT")
    }

    override fun reset() {
        isCropMaskEnabled = false
        shouldExportWithCropMask = false

        // Rotation is reset before the aspect, so the aspect reset's full-image crop is the last
        // crop change.
        resetRotation()
        resetAspect()
    }

    open fun resetRotation() {
        // setRotationDegrees(0) already zeroes the orientation, so setOrientationAndReset(0) takes
        // its equal-remainder branch and only emits the rotation and orientation events.
        setRotationDegrees(0f)
        setHorizontalFlip(false)
        setOrientationAndReset(0)
    }

    open fun resetAspect() {
        aspect = null
        explicitAspectRatio = -1.0
        hasFixedAspect = false
        // Back to the full image; -1.0 restores use of the source aspect.
        currentRelativeCropRect = RelativeRect(0.0, 0.0, 1.0, 1.0, 1.0)
        cacheValid.set(false)
        notifyChanged("TransformSettings.ASPECT")
        notifyChanged("TransformSettings.CROP_RECT")
    }

    /**
     * Smallest side of the relative crop rect allowed by applyCropRect; 0 until initFromLoadState
     * runs, so no minimum applies before that.
     */
    private var minimumCropSize = 0.0

    open fun initFromLoadState(loadState: LoadState) {
        val updatedSourceSize = loadState.getSourceSize()
        imageRectLock.write {
            // Replaces the bounds even when already set, under the write lock, and clears the
            // cache so crop rects follow the new size.
            getSourceImageRect().set(0, 0, updatedSourceSize.width, updatedSourceSize.height)
            cacheValid.set(false)
        }
        // With no aspect selected, this stores the aspect derived from the current crop.
        setAspect(getCurrentAspect())
        // defaultCropSize pixels as a fraction of the shorter side, capped at 1: with 8 and a
        // 600×400 image it is 0.02; a zero side yields Infinity and thus 1.0.
        minimumCropSize = (defaultCropSize.toDouble() / minOf(updatedSourceSize.width, updatedSourceSize.height)).coerceAtMost(1.0)
        saveToHistory()
    }

    /**
     * Sets the currently selected [CropAspectAsset] for this layer.
     * Also sets if the selected [CropAspectAsset] should be visualized and
     * exported with a crop mask or not.
     */
    @Synchronized
    open fun setAspect(aspect: CropAspectAsset): TransformSettings {
        // Assets with isFixed set clear hasFixedAspect and leave explicitAspectRatio as it was;
        // others set the flag and take their ratio, or -1.0 for the source aspect when the asset
        // has none.
        this.aspect = aspect
        if (aspect.isFixed) {
            hasFixedAspect = false
        } else {
            hasFixedAspect = true
            val ratio = aspect.aspect
            if (ratio != null) {
                explicitAspectRatio = ratio.toDouble()
            } else {
                explicitAspectRatio = -1.0
            }
        }
        cacheValid.set(false)
        // The crop mask settings are copied from the asset each time one is selected.
        cropMaskColor = aspect.color
        cropMaskCornerRadius = aspect.cornerRadius
        shouldExportWithCropMask = aspect.shouldExportWithCropMask
        isCropMaskEnabled = aspect.isCropMaskEnabled
        notifyChanged("TransformSettings.ASPECT")
        return this
    }

    override fun getLayerToolId(): String {
        return "imgly_tool_transform"
    }

    fun getLayerPosition(): Float {
        // Reads the companion value, so all instances report the same position.
        return layerPosition
    }

    open fun setCurrentRelativeCropRect(cropRect: MultiRect) {
        // Converts an absolute rect in image pixels into the stored relative rect, then routes it
        // through applyCropRect for the minimum size and the change event.
        val currRelativeRect = currentRelativeCropRect
        imageRectLock.read {
            currRelativeRect.setFromRect(getSourceImageRect(), cropRect)
        }
        applyCropRect(currRelativeRect)
    }

    open fun setCurrentRelativeCropRect(transformation: PooledMatrix,
                                        screenRect: MultiRect) {
        // The screen rect is mapped through the inverse matrix back into image pixels, in the
        // reusable relativeImageRect, before being made relative; the inverted matrix is recycled
        // right after.
        relativeImageRect.set(screenRect)
        val inversedTransform = transformation.inverted()
        inversedTransform.transformRect(relativeImageRect, false)
        inversedTransform.recycle()
        imageRectLock.read {
            currentRelativeCropRect.setFromRect(getSourceImageRect(), relativeImageRect)
        }
        applyCropRect(currentRelativeCropRect)
    }

    override fun isStaticLayer(): Boolean {
        return true
    }

    fun getLayerOrderIndex(): Int? {
        return 48
    }

    open fun toggleHorizontalFlip() {
        setHorizontalFlip(!isFlipped())
    }

    /**
     * Applies a [RelativeRect] to this [TransformSettings]
     * but enforces a minimal size for the [RelativeRect].
     */
    fun applyCropRect(cropRect: RelativeRect) {
        // If either side is below minimumCropSize, both sides are scaled so the shorter reaches
        // the minimum, keeping ratio and center. Example: minimum 0.02 and a 0.01×0.005 rect
        // (ratio 2) become 0.04×0.02 around the same center.
        if (cropRect.width < minimumCropSize || cropRect.height < minimumCropSize) {
            val newAspect = cropRect.width / cropRect.height
            var newHalfWidth: Double
            var newHalfHeight: Double
            if (newAspect > 1f) {
                newHalfWidth = (minimumCropSize * newAspect / 2f)
                newHalfHeight = (minimumCropSize / 2f)
            } else {
                newHalfWidth = (minimumCropSize / 2f)
                newHalfHeight = (minimumCropSize / newAspect / 2f)
            }
            val currentCenterX = cropRect.centerX
            val currentCenterY = cropRect.centerY
            cropRect.set(currentCenterX - newHalfWidth,
                    currentCenterY - newHalfHeight,
                    currentCenterX + newHalfWidth,
                    currentCenterY + newHalfHeight)
        }
        // Stores the given rect as the crop and emits the translate event rather than the
        // crop-rect event.
        currentRelativeCropRect = cropRect
        cacheValid.set(false)
        notifyChanged("TransformSettings.CROP_RECT_TRANSLATE")
    }

    open fun setOrientationAndReset(orientation: Int) {
        // Orientations with the same remainder mod 180 (0 and 180, or 90 and 270) keep the crop's
        // proportions, so only the value changes; otherwise the crop is turned by a quarter.
        if ((orientationRotationValue % 180) == (orientation % 180)) {
            orientationRotationValue = orientation
            cacheValid.set(false)
            notifyChanged("TransformSettings.ROTATION")
            notifyChanged("TransformSettings.ORIENTATION")
        } else {
            // Swaps the crop's width and height about its center, e.g. 400×300 around (500, 500)
            // becomes 300×400 around the same point.
            val rotatedCropRect = getCropRect()
            rotatedCropRect.set(rotatedCropRect.centerX() - rotatedCropRect.height() / 2f,
                    rotatedCropRect.centerY() - rotatedCropRect.width() / 2f,
                    rotatedCropRect.centerX() + rotatedCropRect.height() / 2f,
                    rotatedCropRect.centerY() + rotatedCropRect.width() / 2f)
            // Without a fixed aspect the swapped rect is applied before the orientation changes,
            // and the explicit ratio is inverted, e.g. 1.5 becomes 0.667.
            if (!hasFixedAspect) {
                setCurrentRelativeCropRect(rotatedCropRect)
                explicitAspectRatio = 1.0 / explicitAspectRatio
                orientationRotationValue = orientation
                cacheValid.set(false)

                notifyChanged("TransformSettings.ROTATION")
                notifyChanged("TransformSettings.ORIENTATION")
                notifyChanged("TransformSettings.CROP_RECT_TRANSLATE")
            } else {
                val currAspect = 1.0 / explicitAspectRatio
                var aspectFound = false

                // The inverted ratio must match a registry asset within 0.01; with several matches
                // the last one wins, since the loop does not stop. The orientation changes either
                // way, but the swapped crop is applied only on a match.
                for (ratioAsset in requireStateModel(AssetConfig::class.java).getAssetRegistry(CropAspectAsset::class.java)) {
                    val dif = abs(ratioAsset.aspect.toDouble() - currAspect)
                    if (dif < 0.01) {
                        aspect = ratioAsset
                        explicitAspectRatio = ratioAsset.aspect.toDouble()
                        aspectFound = true
                    }
                }
                orientationRotationValue = orientation
                cacheValid.set(false)
                notifyChanged("TransformSettings.ROTATION")
                notifyChanged("TransformSettings.ORIENTATION")

                if (aspectFound) {
                    setCurrentRelativeCropRect(rotatedCropRect)
                    cacheValid.set(false)
                    notifyChanged("TransformSettings.CROP_RECT_TRANSLATE")
                    notifyChanged("TransformSettings.ASPECT")
                }
            }
            // The rect obtained by getCropRect is recycled on both paths.
            rotatedCropRect.recycle()
        }
    }

    open fun rotateClockwise() {
        val rotation = getOrientationRotation()
        val newRotation: Int
        val flipped = isFlipped()
        if (flipped) {
            // While mirrored, the orientation steps up by 90 (0, 90, 180, 270, then 0); otherwise
            // it steps down (0, 270, 180, 90, then 0), as a mirror reverses the visible direction
            // of a rotation. Values outside these steps fall back to 0.
            newRotation = when (rotation) {
                0 -> 90
                90 -> 180
                180 -> 270
                else -> 0
            }
        } else {
            newRotation = when (rotation) {
                0 -> 270
                90 -> 0
                180 -> 90
                270 -> 180
                else -> 0
            }
        }
        setOrientationAndReset(newRotation)
    }

    fun setRotationDegrees(value: Float) {
        rotationLock.write {
            // Split into a multiple of 90 degrees and the remaining offset
            val rotation = value % 360 / 90.0
            // roundToInt picks the nearest quarter: 100 gives 90 and offset 10, 135 gives 180 and
            // offset -45, -100 gives -90 and offset -10. The offset comes from the unreduced
            // value, so 400 gives 0 and offset 400, which getRotation reduces to 40.
            orientationRotationValue = rotation.roundToInt() * 90
            orientationOffset = (value - orientationRotationValue.toFloat())
            cacheValid.set(false)
        }
        notifyChanged("TransformSettings.ROTATION")
    }

    fun setHorizontalFlip(flipped: Boolean) {
        // Only the flag changes; the crop rect stays, and the mirroring shows up through
        // getTransformation.
        horizontalFlippedValue = flipped
        cacheValid.set(false)
        notifyChanged("TransformSettings.HORIZONTAL_FLIP")
    }

    fun setOrientationOffsetAndReset(orientation: Float) {
        rotationLock.write {
            // Only the offset is replaced; the 90-degree orientation stays, so getRotation returns
            // their sum.
            orientationOffset = orientation
            cacheValid.set(false)
        }
        notifyChanged("TransformSettings.ROTATION")
        notifyChanged("TransformSettings.ORIENTATION_OFFSET")
    }

    override fun createLayer(): CropOverlayLayer = CropOverlayLayer(stateHandler)

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Rebuilds the settings from a parcel; CREATOR below uses it.
     */
    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransformSettings> = object : Parcelable.Creator<TransformSettings> {
            override fun createFromParcel(source: Parcel): TransformSettings {
                return TransformSettings(source)
            }

            override fun newArray(size: Int): Array<TransformSettings?> {
                return arrayOfNulls(size)
            }
        }

        // Shared by all instances and mutable; getLayerPosition returns it.
        @JvmField
        var layerPosition = 1.25f

        // Minimum crop side in source pixels; read by initFromLoadState, so a change takes effect
        // at the next load.
        @JvmField
        var defaultCropSize = 8
    }
}
