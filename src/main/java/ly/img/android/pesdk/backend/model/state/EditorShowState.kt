/*
 * Holds the editor preview's display state and announces each change as a named notifyChanged
 * event. Its main job is the canvas transformation. applyCropRect fits the crop rect of
 * TransformSettings into the stage, which is layoutRect cut off at stageOverlap. The result is
 * either applied at once or animated by a ValueAnimator, whose listener applies the exact target
 * only when the animation ends without being cancelled. The canvas matrix is created lazily and
 * fitted on first use. onLoadStateChanged does nothing until both the source and the stage have a
 * size.
 */
package ly.img.android.pesdk.backend.model.state

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Rect
import config.OperationClassesHolder
import app.geometry.MultiRect
import app.geometry.PooledMatrix
import java.lang.ref.WeakReference
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.views.EditorViewHandle
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.ClassUtils

class EditorShowState : ImglyState() {

    // <editor-fold name="State change flags, immutable vars" defaultstate="collapsed">
    private var isSettingsLoaded = false
    /**
     * Set from the source's file format in onLoadStateChanged; isAlphaImage is true for PNG
     * sources or when hasAlpha is set.
     */
    private var isPngSource = false
    private var hasAlpha = false

    private var isResumed = false

    /**
     * setPreviewPending(true) only sets this; clearing it sends PREVIEW_DIRTY once, and a repeated
     * false sends nothing.
     */
    private var isPreviewPending = false

    private var isAnimationSuppressed = false

    // the rendering pipeline is ready
    var isReady = false
        private set

    // the first rendered preview is available
    private var isPreviewReady = false
        private set(value) {
            // Notifies only on a real change, so PREVIEW_IS_READY goes out once, on the first
            // rendered preview.
            if (field == value) return
            field = value
            notifyChanged("EditorShowState.PREVIEW_IS_READY")
        }

    // </editor-fold>

    private var canvasTransformation: PooledMatrix? = null

    /**
     * Created by the first animateTransformation and reused afterwards; later calls only swap its
     * start and end values.
     */
    private var transformAnimator: ValueAnimator? = null

    private val transformSettings: TransformSettings by lazy { obtainSettings(TransformSettings::class.java) }
    private val loadState: LoadState by lazy { obtainSettings(LoadState::class.java) }

    /**
     * Bit mask of canvas modes; setCanvasMode replaces the whole mask.
     */
    private var canvasMode: Int = defaultCanvasMode

    var imageRect: Rect = Rect(0, 0, 1, 1)
        get() {
            // The imageRect is invalid, try to get the correct one
            if (field.width() <= 1 && !ThreadUtils.isMainThread()) {
                // The placeholder is replaced by the source size only off the main thread; on the
                // main thread the 1x1 rect comes back unchanged.
                field = loadState.getSourceSize().run {
                    Rect(0, 0, width, height)
                }
            }

            return field
        }
        private set(value) {
            field = value
            // permanentRect mirrors imageRect on every write.
            permanentRect.set(imageRect)
            notifyChanged("EditorShowState.IMAGE_RECT")
        }

    val permanentRect = MultiRect.obtainPermanent(0f, 0f, 1f, 1f)

    /**
     * Stage bounds in layout coordinates; the stage rects derived from it are moved to the origin.
     */
    val layoutRect = Rect()

    // A temporary rectangle used for internal calculations
    private val scratchRect = Rect()

    /**
     * The scale last given to applyTransformation; an animation changes it only when it ends
     * uncancelled.
     */
    var canvasScale: Float = 1f
        private set

    /**
     * Weak, so this state does not keep the view alive.
     */
    private var previewHolder: WeakReference<EditorViewHandle> = WeakReference(null)

    /**
     * Bottom limit of the stage in layout coordinates; -1 or any value at or below 0 means no
     * limit.
     */
    private var stageOverlap: Int = -1

    /**
     * Reused by each applyCropRect call; animateTransformation copies them, so a later call may
     * overwrite them while an animation runs.
     */
    private val cropCenter = FloatArray(2)
    private val stageCenter = FloatArray(2)

    // <editor-fold name="Transformations" defaultstate="collapsed">

    private val animatorListener = object : Animator.AnimatorListener {
        // Android calls onAnimationEnd after onAnimationCancel as well, so this flag keeps a
        // cancelled animation from jumping to its target.
        var cancelled: Boolean = false
        var scale: Float = 0f
        val startPoint = floatArrayOf(0f, 0f)
        val endPoint = floatArrayOf(0f, 0f)

        override fun onAnimationEnd(animation: Animator) {
            if (!cancelled)
                applyTransformation(scale, startPoint, endPoint)
        }

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationStart(animation: Animator) {
            cancelled = false
        }

        override fun onAnimationRepeat(animation: Animator) {}
    }

    /**
     * Start the transformation animation to the given scale and position
     * @param delay The delay before the animation start in ms
     * @param duration The duration of the animation in ms
     * @param scale The target scale
     * @param sourcePos The point in the image to match
     * @param destinationPos The position on the stage to move that point to
     */
    fun animateTransformation(delay: Int, duration: Int, scale: Float, sourcePos: FloatArray, destinationPos: FloatArray) {
        // The running animation is cancelled first, so its end callback sees the flag set and
        // applies nothing.
        transformAnimator?.cancel()

        // The animation runs from the current canvas matrix to a target built the same way
        // applyTransformation builds its matrix.
        val startTransformation = PooledMatrix.obtainCopy(canvasTransformation)
        val endTransformation = PooledMatrix.obtain()
        endTransformation.setRotateScale(scale, 0f, false, sourcePos, destinationPos)

        val objectAnimator = transformAnimator
        if (objectAnimator == null) {
            transformAnimator = ValueAnimator.ofObject(PooledMatrix.EVALUATOR, startTransformation, endTransformation).apply {
                addUpdateListener { updateTransformation(it.animatedValue as PooledMatrix) }
                addListener(animatorListener)
            }
        } else {
            objectAnimator.setObjectValues(startTransformation, endTransformation)
        }
        animatorListener.cancelled = false
        animatorListener.scale = scale
        // Copied, because callers pass cropCenter and stageCenter, which the next applyCropRect
        // overwrites.
        sourcePos.copyInto(animatorListener.startPoint)
        destinationPos.copyInto(animatorListener.endPoint)
        transformAnimator?.run {
            startDelay = delay.toLong()
            this.duration = duration.toLong()
            start()
        }
    }

    // </editor-fold>

    // <editor-fold name="Getter / Setter" defaultstate="collapsed">

    fun isAlphaImage() = isPngSource || hasAlpha

    fun setCanvasMode(mode: Int) {
        canvasMode = mode
        notifyChanged("EditorShowState.CANVAS_MODE")
    }

    fun setPreviewPending(pending: Boolean) {
        // Setting to true raises no event; only the clearing step does.
        if (pending) this.isPreviewPending = true
        else if (isPreviewPending) {
            isPreviewPending = false
            notifyPreviewDirty()
        }
    }

    fun hasPreviewPending(): Boolean {
        return isPreviewPending
    }

    fun setPreviewView(view: EditorViewHandle?) {
        previewHolder = WeakReference(view)
    }

    fun notifyPreviewDirty() {
        notifyChanged("EditorShowState.PREVIEW_DIRTY")
    }

    fun setAnimationSuppressed(suppress: Boolean) {
        isAnimationSuppressed = suppress
    }

    fun resumePreview() {
        // The event is sent before the flag changes.
        notifyChanged("EditorShowState.RESUME")
        isResumed = true
        // clear animation suppression
        isAnimationSuppressed = false
    }

    fun pausePreview() {
        notifyChanged("EditorShowState.PAUSE")
        isResumed = false
    }

    fun notifyShutdown() {
        notifyChanged("EditorShowState.SHUTDOWN")
    }

    fun setStageBounds(left: Int, top: Int, width: Int, height: Int): EditorShowState {
        // Example: left 10, width 100 gives right 110.
        layoutRect.set(left, top, left + width, top + height)
        notifyChanged("EditorShowState.CHANGE_SIZE")
        return this
    }

    fun setStageOverlap(overlapY: Int) {
        this.stageOverlap = overlapY
        notifyChanged("EditorShowState.STAGE_OVERLAP")
    }

    fun markReady() {
        isReady = true
        notifyChanged("EditorShowState.IS_READY")
    }

    fun applyTransformation(globalScale: Float, scaleCenterInImage: FloatArray?, positionCenterOnStage: FloatArray?) {
        // A direct transform overrides an animation in flight. If the matrix was never created,
        // only canvasScale and the event change.
        transformAnimator?.cancel()

        this.canvasScale = globalScale
        canvasTransformation?.setRotateScale(globalScale, 0f, false, scaleCenterInImage, positionCenterOnStage)
        notifyChanged("EditorShowState.TRANSFORMATION")
    }

    fun invalidateUiOverlay() {
        notifyChanged("EditorShowState.UI_OVERLAY_INVALID")
    }

    private fun updateTransformation(transformation: PooledMatrix) {
        // On each animation frame, the evaluator's matrix becomes the canvas transformation.
        this.canvasTransformation = transformation
        notifyChanged("EditorShowState.TRANSFORMATION")
    }

    fun obtainCanvasTransformation(): PooledMatrix {
        // On first use, resetCanvasTransformation fits the new matrix to the crop rect through
        // applyCropRect and applyTransformation.
        if (canvasTransformation == null) {
            canvasTransformation = PooledMatrix.obtainPermanent()
            resetCanvasTransformation(transformSettings)
        }

        return PooledMatrix.obtainCopy(canvasTransformation)
    }

    fun obtainVisibleCropRect(): MultiRect {
        // The temporary matrix is recycled in finally, even when mapping throws.
        val transformation = obtainFullTransformation()
        try {
            val transformSettings = obtainSettings(TransformSettings::class.java)
            return transformSettings.transformCropRect(MultiRect.obtain(), transformation)
        } finally {
            transformation.recycle()
        }
    }

    // The image transformation of the transform settings followed by the canvas transformation
    fun obtainFullTransformation(): PooledMatrix {
        if (canvasTransformation == null) {
            val matrix = PooledMatrix.obtainPermanent()
            matrix.reset()
            canvasTransformation = matrix
            resetCanvasTransformation(transformSettings)
        }

        val matrix = transformSettings.getTransformation()
        // postConcat maps a point first through TransformSettings and then through the canvas
        // matrix.
        matrix.postConcat(canvasTransformation)
        return matrix
    }

    fun mapCropRect(matrix: PooledMatrix?, out: MultiRect?): MultiRect {
        val transformSettings = obtainSettings(TransformSettings::class.java)
        // Throws NullPointerException if either argument is null.
        return transformSettings.transformCropRect(out!!, matrix!!)
    }

    fun markSettingsLoaded() {
        isSettingsLoaded = true
    }

    fun applyCropRect(cropRect: MultiRect, layerScale: Float, animate: Boolean) {
        val stageRect = clippedStageRect

        // Example: a 1000x800 stage, a 500x200 crop and layerScale 1 give min(2, 4) = 2. The floor
        // keeps the scale positive when the stage has no size.
        val stageScale = minOf(stageRect.width().toFloat() / (cropRect.width() * layerScale),
                stageRect.height().toFloat() / (cropRect.height() * layerScale)).coerceAtLeast(0.0001f)

        cropCenter[0] = cropRect.centerX()
        cropCenter[1] = cropRect.centerY()

        stageCenter[0] = stageRect.centerX().toFloat()
        stageCenter[1] = stageRect.centerY().toFloat()

        if (animate) {
            // Waits 200 ms, then animates for 500 ms.
            animateTransformation(200, 500, stageScale, cropCenter, stageCenter)
        } else {
            applyTransformation(stageScale, cropCenter, stageCenter)
        }
    }

    fun centerCropRect(cropRect: MultiRect, animate: Boolean) {
        applyCropRect(cropRect, layerScale, animate)
    }

    fun centerCanvas(animate: Boolean) {
        val cropRect = transformSettings.getCropRect(MultiRect.obtain())
        applyCropRect(cropRect, layerScale, animate)
        // Safe to recycle here: applyCropRect keeps only the centre values, copied into its own
        // arrays.
        cropRect.recycle()
    }

    fun resetCanvasTransformation(transformSettings: TransformSettings?) {

        // Throws NullPointerException when called with null.
        val cropRect = transformSettings!!.getCropRect()
        applyCropRect(cropRect, layerScale, false)
        cropRect.recycle()
    }

    fun transformRect(rect: MultiRect?): MultiRect {
        val transformSettings = obtainSettings(TransformSettings::class.java)
        // Fills rect with the untransformed crop rect and returns it.
        return transformSettings.getCropRect(rect!!)
    }

    val previewView: EditorViewHandle?
        get() {
            return previewHolder.get()
        }

    val layerScale: Float
        get() {
            val layerSettings = obtainSettings(LayerListSettings::class.java).selectedLayer
            // The scale of the selected layer, or 1 when no layer is selected.
            return layerSettings?.layerScale ?: 1f
        }

    val stageHeight: Int
        get() = layoutRect.height()

    val stageWidth: Int
        get() = layoutRect.width()

    val stageRect: MultiRect
        get() {
            // Each read takes a new MultiRect from the pool.
            val rect = MultiRect.obtain()
            return fillStageRect(rect)
        }

    fun fillStageRect(rect: MultiRect): MultiRect {
        rect.set(layoutRect)
        val stageOverlap = stageOverlap
        if (stageOverlap > 0) rect.setBottomClamped(Math.min(layoutRect.bottom, stageOverlap).toFloat())
        rect.offsetTo(0f, 0f)
        return rect
    }

    /**
     * Returns scratchRect, so the next read overwrites the previous result.
     */
    private val clippedStageRect: Rect
        get() = fillClippedRect(scratchRect)

    fun fillClippedRect(rect: Rect): Rect {
        rect.set(layoutRect)
        val stageOverlap = stageOverlap
        // Example: layoutRect (0,100,1080,900) with overlap 700 becomes (0,100,1080,700), then
        // (0,0,1080,600) after the offset.
        if (stageOverlap > 0) rect.bottom = Math.min(layoutRect.bottom, stageOverlap)
        rect.offsetTo(0, 0)
        return rect
    }

    fun onPreviewRendered() {
        if (!isPreviewReady) {
            isPreviewReady = true
        }
        notifyChanged("EditorShowState.PREVIEW_RENDERED")
    }

    /**
     * Loaded anew on every read.
     */
    val recursiveOperations: Array<Class<out RoxOperation>>
        get() = ClassUtils.recursiveClassArrayLoad(OperationClassesHolder.classes, RoxOperation::class.java)

    fun hasCanvasMode(mode: Int): Boolean {
        // Example: with mask 15, mode 5 gives 5 == 5, which is true; with mask 4, mode 5 gives 4
        // != 5, which is false.
        return (canvasMode and mode) == mode
    }

    fun postCropRefresh() {
        // Posted to the main thread, like the recentring in onLoadStateChanged.
        ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
            override fun run() {
                val cropRect = transformRect(MultiRect.obtain())
                centerCropRect(cropRect, false)
                cropRect.recycle()
            }
        })
    }

    // </editor-fold>

    // <editor-fold name="Notifications" defaultstate="collapsed">
    fun onLoadStateChanged(loadState: LoadState) {
        // Returns early until the source and the stage both have a size; a later call does the
        // work.
        if (loadState.getSourceSize().isZero || stageWidth <= 0 || stageHeight <= 0) return
        isPngSource = loadState.getImageSource()?.imageFormat == ImageFileFormat.PNG
        // Assigning imageRect updates permanentRect and sends IMAGE_RECT.
        imageRect = Rect(0, 0, loadState.getSourceSize().width, loadState.getSourceSize().height)
        ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
            override fun run() {
                val cropRect = transformRect(MultiRect.obtain())
                centerCropRect(cropRect, false)
                cropRect.recycle()
            }
        })
    }

    fun isSettingsLoadedFlag(): Boolean {
        return isSettingsLoaded
    }

    fun isPreviewResumed(): Boolean {
        return isResumed
    }

    val isPreviewReadyAndReady: Boolean
        get() = isReady && isPreviewReady

    fun onCanceledLayerEvent() {
        notifyChanged("EditorShowState.CANCELED_LAYER_EVENT")
    }

    fun onLayerDoubleTapped() {
        notifyChanged("EditorShowState.LAYER_DOUBLE_TAPPED")
    }

    fun onLayerTouchEnd() {
        notifyChanged("EditorShowState.LAYER_TOUCH_END")
    }

    fun onLayerTouchStart() {
        notifyChanged("EditorShowState.LAYER_TOUCH_START")
    }

    // </editor-fold>

    // <editor-fold name="Companion" defaultstate="collapsed">
    private var isInteracting = false

    /**
     * The state classes the render chain of the preview reads; they are created before it renders.
     */
    fun dependencyClasses(): Array<Class<out ly.img.android.pesdk.backend.model.state.manager.StateModel>> = arrayOf(
        LoadSettings::class.java,
        LoadState::class.java,
        TransformSettings::class.java,
        LayerListSettings::class.java,
        EditorSaveState::class.java,
        EditorShowState::class.java
    )

    /**
     * Fits the crop rect into the stage again, after the stage changed its size. Waits while the
     * stage or the image has no size yet.
     */
    fun updateZoom() {
        val cropRect = transformSettings.getCropRect(MultiRect.obtain())
        // Otherwise the current transformation stays as it is.
        if (stageWidth > 0 && stageHeight > 0 && cropRect.width() > 0f && cropRect.height() > 0f) {
            applyCropRect(cropRect, layerScale, false)
        }
        cropRect.recycle()
    }

    /**
     * The zoom of the canvas: 1 while the crop rect just fits the stage (as [applyCropRect] fits
     * it), 2 at twice that size. 1 while the stage or the image has no size yet.
     */
    fun zoom(): Float {
        val cropRect = transformSettings.getCropRect(MultiRect.obtain())
        val stageRect = clippedStageRect
        // Example: canvasScale 4 with fitScale 2 gives zoom 2. A zero-size crop gives an infinite
        // or NaN fitScale, and an empty stage gives 0; both are caught below.
        val fitScale = minOf(stageRect.width() / (cropRect.width() * layerScale),
                stageRect.height() / (cropRect.height() * layerScale))
        cropRect.recycle()
        return if (fitScale > 0f && fitScale.isFinite()) canvasScale / fitScale else 1f
    }

    /**
     * True once a rendered preview is on the stage; until then the editor view shows its background
     * colour there.
     */
    fun isStageVisible(): Boolean = isPreviewReady

    /**
     * A touch on the preview began to change the canvas or a layer: announced as a layer touch
     * start.
     */
    fun startInteraction() {
        isInteracting = true
        onLayerTouchStart()
    }

    /**
     * The touch on the preview ended. The end is announced only for an interaction that was
     * started, so start and end always come as a pair.
     */
    fun finishInteraction() {
        // The flag pairs end with start, so a repeated finish sends nothing.
        if (isInteracting) {
            isInteracting = false
            onLayerTouchEnd()
        }
    }

    /**
     * A touch went down on the layers: a canvas animation still running stops there, so the layers
     * are touched on the canvas as it stands.
     */
    fun handleLayerTap() {
        // The cancel sets the listener's flag, so the canvas stays where it is instead of jumping
        // to the target.
        transformAnimator?.cancel()
    }

    companion object {

        @JvmField
        var defaultCanvasMode = 15
    }
    // </editor-fold>
}
