/*
 * Base editor view that links the state handler, a GL renderer and the UI of each layer. It
 * listens for a fixed set of state events, handles them on the main thread and turns them into
 * redraw requests. On attach it registers those events, hooks itself into the show state and
 * attaches each layer to the UI; on detach it undoes these steps and releases the renderer.
 * Touches are mapped through the inverse UI transformation and then sent to a layer, to layer
 * selection, or to pinch-and-pan zoom of the crop area. Each walk over the layer list is wrapped
 * in beginRead/endRead, with endRead in a finally block.
 */
package ly.img.android.pesdk.backend.views

import texture.BitmapResult
import app.geometry.MultiRect
import app.geometry.PooledMatrix
import app.geometry.RectPool
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.opengl.GLES20
import android.util.AttributeSet
import android.view.MotionEvent
import config.OperationClassesHolder
import resources.ViewIds
import kotlin.math.max
import ly.img.android.opengl.canvas.GlCanvas
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.CanvasSettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.Renderer
import ly.img.android.pesdk.backend.views.abstracts.AbstractEditorView
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ClassUtils

/**
 * This View can be used to display all Image Editing Magic.
 *
 */
abstract class EditorViewHandle constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractEditorView(context, attrs, defStyleAttr),
    Renderer.Listener {

    /**
     * Set by requestRender. While it is true, renderFrame calls render(false) instead of
     * render(true) and skips the preview-rendered notification. renderFrame resets it unless an
     * export is in progress.
     */
    private var backgroundRenderAllowed = false

    /**
     * Current pan offsets of the two-finger gesture. They are subtracted from the stage centre to
     * get the point where the crop centre is placed.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Scale and offsets captured on ACTION_DOWN of a two-finger gesture. Each later move applies
     * the gesture's total difference to these captured values, not to the previous event's result.
     */
    private var startScale = 0f
    private var startOffsetX = 0f

    private var startOffsetY = 0f

    /**
     * Created by setupRoxOperator, then released and cleared in onDetach. Every call through it is
     * null-safe, so render requests before setup do nothing.
     */
    protected var roxOperator: Renderer? = null

    /**
     * Runs only once the view is ready. It calls attachToUi on each layer and passes the current
     * stage size to those that return true.
     */
    protected fun updateLayerStage() {
        if (isReady()) {
            layerListSettings.beginRead()
            try {
                layerListSettings.layerSettingsList.forEach {
                    val layer = it.layer
                    if (layer.attachToUi()) {
                        layer.onSizeChanged(stage.width(), stage.height())
                    }
                }
            } finally {
                layerListSettings.endRead()
            }
        }
    }

    /**
     * Layer dragged without being selected first. It is kept across the gesture so MOVE and UP
     * events reach the same layer, and it is cleared on ACTION_UP after a history save.
     */
    var currentTempMovableLayer: AbsLayerSettings? = null

    /**
     * Each model is looked up from stateHandler on first access and then cached.
     */
    private val editorSaveState by lazy { stateHandler.getSettingsModel(EditorSaveState::class.java) }
    private val layerListSettings by lazy { stateHandler.getSettingsModel(LayerListSettings::class.java) }
    private val transformSettings by lazy { stateHandler.getSettingsModel(TransformSettings::class.java) }
    private val canvasSettings by lazy { stateHandler.getSettingsModel(CanvasSettings::class.java) }
    private var backgroundColor = floatArrayOf(0f, 0f, 0f, 1f)
    /**
     * Float.MIN_VALUE marks "not yet set"; onSizeChanged fills it only once.
     */
    private var stageAspectRatio: Float = Float.MIN_VALUE

    /**
     * The scale of the Surface
     */
    private var scale = 1f
    /**
     * Remember whether the previous event was a one-finger drag or a two-finger transform. This
     * lets a later event that matches neither still close the interaction on ACTION_UP.
     */
    private var wasSingleTouch = false
    private var wasTwoFingerTouch = false
    /**
     * Set when a layer receives a touch. The next selection or zoom gesture calls startInteraction
     * before going on, and any ACTION_UP clears it.
     */
    private var interactionStarted = false
    /**
     * Reused buffers for the crop centre and its target point on the stage, so move events
     * allocate no arrays.
     */
    private val sourcePoints = FloatArray(2)
    private val targetPoints = FloatArray(2)

    /**
     * Transforms the EditorTouchEvents to the needed Coordinates
     */
    protected var uiSafeTransformation = PooledMatrix.obtainPermanent()


    /**
     * This can transform Positions back to gl coordinates
     */
    protected var glSafeTransformation = PooledMatrix.obtainPermanent()

    /**
     * The current stage rectangle
     */
    protected var stage = Rect()

    /**
     * Every instance gets the same fixed view id.
     */
    init {
        id = ViewIds.editorPreview
    }

    /**
     * Renders the frame or adds a render request
     */
    open fun renderFrame() {
        // Copies the current UI transformation; captureBitmap maps the crop rectangle with this
        // copy.
        glSafeTransformation.set(uiSafeTransformation)
        // if other changes than rendering was done with the image
        if (backgroundRenderAllowed) {

            // Except the renderer is exporting
            if (!editorSaveState.isExporting()) {
                // Background rendering lasts one frame: the flag is cleared here unless an export
                // is running.
                backgroundRenderAllowed = false
            }
        }
        // Still true only while exporting. Otherwise the normal render runs, the show state is
        // told a preview frame exists and, with debug on, a capture is stored.
        if (backgroundRenderAllowed) {
            roxOperator?.render(false)
        } else {
            roxOperator?.render(true)
            showState.onPreviewRendered()
            if (sDebugEnabled) {
                sDebugBitmap = captureBitmap()
            }
        }
    }

    protected fun onRenderPass() {
        renderPass()
    }

    /**
     * Call this method to update the view
     *
     * @see onUpdate
     */
    @Suppress("unused")
    fun refresh() {
        invalidate()
    }

    protected fun onLayout() {
        layoutPass()
    }

    /**
     * This method apply the background color of the editor to the [EditorViewHandle] class
     *
     * @param layerListSettings the StateHolder
     */
    protected fun applyBackground(layerListSettings: LayerListSettings) {
        // onGlDraw uses this as the GL clear colour on the next requested frame.
        backgroundColor = layerListSettings.backgroundColor
        updateView()
    }

    /**
     * This method pass the FrameRate of the state to the View
     *
     * @param loadState the LoadState of the backend
     */
    fun loadFrameRate(loadState: LoadState) {
        // frameRate stays unchanged when there is no video source or no format info.
        loadState.getVideoSource()?.fetchFormatInfo()?.let {
            frameRate = it.frameRate.toFloat()
        }
    }

    /**
     * This method handles all incoming [MotionEvent]
     *
     * @param event the motion event
     *
     * @return true if the event was consumed by the editor
     */
    open fun handleTouch(event: TransformedMotionEvent): Boolean {
        // Prepare some state variables
        val doSpriteInput = !canvasSettings.moveSpritesWithoutSelection && showState.hasCanvasMode(1) && event.pointerCount() == 1

        // Local snapshot, because the field may be set or cleared later in this call.
        val currentTempMovableLayer = this.currentTempMovableLayer
        // A two-finger zoom or pan can only start while no layer is being dragged without
        // selection.
        val doTransformationChange = currentTempMovableLayer == null && showState.hasCanvasMode(2) && event.pointerCount() == 2
        val doSpriteSelection = showState.hasCanvasMode(4) && event.isSingleTap()
        val doShowTransformation = showState.hasCanvasMode(8) && event.isDoubleTap()

        // True if the previous event was handled as a drag or a transform.
        val wasMultiTouch = wasTwoFingerTouch || wasSingleTouch

        // If we have an ACTION_UP we have to check if the interaction was already started.
        if (wasMultiTouch && !doTransformationChange && !doSpriteInput) {
            // The previous event was a drag or transform but this one is neither. Every event
            // except ACTION_UP is ignored; the up closes the interaction and clears both flags.
            if (event.isActionUp()) {
                if (interactionStarted) {
                    interactionStarted = false
                    showState.startInteraction()
                }

                showState.finishInteraction()
                wasSingleTouch = false
                wasTwoFingerTouch = false
            }
        } else {
            // Save the state for to check an wrong ups event
            wasSingleTouch = doSpriteInput
            wasTwoFingerTouch = doTransformationChange

            when {
                // A double tap in mode 8 comes before every other case.
                doShowTransformation -> showState.onLayerDoubleTapped()
                doSpriteSelection -> {
                    // If a layer touch is pending, startInteraction is reported before the
                    // selection changes.
                    if (interactionStarted) {
                        interactionStarted = false
                        showState.startInteraction()
                    }

                    // The topmost touchable layer under the tap is selected, scanning from the end
                    // of the list. A tap on empty space assigns null and so clears the selection.
                    layerListSettings.selectedLayer = run {
                        layerListSettings.beginRead()
                        try {
                            for (i in layerListSettings.layerSettingsList.size - 1 downTo 0) { // Check if we hit some layer
                                val settings = layerListSettings.layerSettingsList[i]
                                if (settings.layer.isTouchable() && settings.layer.hitTest(event)) {
                                    return@run settings
                                }
                            }
                            null
                        } finally {
                            layerListSettings.endRead()
                        }
                    }
                }
                // Neither drag nor transform: single-pointer events that go to layers.
                !doSpriteInput && !doTransformationChange -> {
                    if (event.isActionDown()) {
                        showState.handleLayerTap()
                    }

                    when {

                        // If we have a current layer (an active ui layer, else the selected layer), it gets the event
                        layerListSettings.currentLayer?.layer?.also {
                            // Any current layer takes the event; the empty block only ends the
                            // when.
                            interactionStarted = true
                            it.onTouch(event)
                        } != null -> {}


                        // If we have action down we should check if there is a layer on that position
                        canvasSettings.moveSpritesWithoutSelection && (event.isActionDown() || this.currentTempMovableLayer != null) -> {
                            (this.currentTempMovableLayer ?: findLayerAt(event))?.also {
                                // Stored so that later MOVE and UP events reach this layer.
                                // selectedState is true only around onTouch and is reset to false
                                // afterwards.
                                this.currentTempMovableLayer = it

                                it.selectedState = true
                                interactionStarted = true
                                it.layer.onTouch(event)
                                it.selectedState = false
                            }
                        }

                        // Do nothing
                        else -> {}
                    }


                    // On release after a drag without selection, LayerListSettings is saved to
                    // history with level 0. Then the temporary layer is cleared and the
                    // interaction finished.
                    if (event.isActionUp()) {
                        // Notify the history that we have done a change to the layers
                        this.currentTempMovableLayer?.also {
                            val historyState: HistoryState = stateHandler.getSettingsModel(HistoryState::class.java)
                            historyState.saveLevelSettings(0, LayerListSettings::class.java)
                        }
                        this.currentTempMovableLayer = null

                        showState.finishInteraction()
                    }
                }
                else -> {
                    // Two-finger transform branch; any pending layer interaction is opened first.
                    if (interactionStarted) {
                        interactionStarted = false
                        showState.startInteraction()
                    }

                    if (event.isActionDown()) {
                        // Down only records the starting values; nothing is transformed until the
                        // first move.
                        startOffsetX = offsetX
                        startOffsetY = offsetY
                        startScale = scale
                    } else {
                        val uiTransform = event.obtainTransformDifference()
                        // Difference taken from event.screenEvent, not from the transformed event.
                        val screenDifference = event.screenEvent.obtainTransformDifference()
                        val stageRect = showState.fillStageRect(MultiRect.obtain())
                        val cropRect = transformSettings.getCropRect()
                        // Zoom is clamped between 1 and sMaxZoom. For example, startScale 2 with a
                        // pinch factor of 20 gives 30 with the default limit.
                        scale = MathUtils.clamp(startScale * screenDifference.scale, 1f, sMaxZoom)

                        // Fit-to-stage factor times zoom, with a floor of 0.001. A 1000x800 stage
                        // and a 2000x1000 crop give min(0.5, 0.8) = 0.5, so at scale 2 the factor
                        // is 1.0.
                        val scaleFactor = max(
                            0.001f, minOf(
                                stageRect.width() / cropRect.width(),
                                stageRect.height() / cropRect.height()
                            )
                        ) * scale
                        val scaledWidth = cropRect.width() * scaleFactor
                        val scaledHeight = cropRect.height() * scaleFactor

                        // Pan is limited to half of how far the scaled crop extends past the
                        // stage, and to 0 when it fits. In the example, 2000x1000 against 1000x800
                        // allows ±500 horizontally and ±100 vertically.
                        val possibleOffsetX = ((scaledWidth - stageRect.width()) / 2f).coerceAtLeast(0f)
                        val possibleOffsetY = ((scaledHeight - stageRect.height()) / 2f).coerceAtLeast(0f)

                        // A drag with positive dx lowers the offset. Since the target is the
                        // centre minus the offset, the image then moves right.
                        offsetX = MathUtils.clamp(startOffsetX - screenDifference.dx, -possibleOffsetX, possibleOffsetX)
                        offsetY = MathUtils.clamp(startOffsetY - screenDifference.dy, -possibleOffsetY, possibleOffsetY)

                        // Maps the crop centre onto the stage centre, shifted by the pan offset,
                        // at the computed scale.
                        sourcePoints[0] = cropRect.centerX()
                        sourcePoints[1] = cropRect.centerY()
                        targetPoints[0] = stageRect.centerX() - offsetX
                        targetPoints[1] = stageRect.centerY() - offsetY
                        showState.applyTransformation(
                            scaleFactor,
                            sourcePoints,
                            targetPoints
                        )

                        // Pooled objects go back to their pools and must not be used after this.
                        uiTransform.recycle()
                        cropRect.recycle()
                        stageRect.recycle()
                    }
                }
            }
        }

        // Any release resets the gesture flags, whichever branch ran.
        if (event.isActionUp()) {
            interactionStarted = false
            wasSingleTouch = false
            wasTwoFingerTouch = false
        }

        // Always reports the event as consumed, so the view keeps receiving the rest of the
        // gesture.
        return true
    }

    /**
     * called if the current ShowState change.
     * This call is a direct callback and does not post a change.
     */
    open fun onShowStateChanged(showState: EditorShowState) {
        // The obtained matrix is recycled right after its values are set into
        // uiSafeTransformation.
        val transformation = showState.obtainFullTransformation()
        uiSafeTransformation.set(transformation)
        transformation.recycle()
        updateView()
    }

    /**
     * Call in method to trigger a view update
     */
    open fun onRefresh() {
        updateView()
    }

    /**
     * Capture the current image as Bitmap
     *
     * @return a [Bitmap] with the transformed image.
     */
    open fun captureBitmap(): Bitmap {
        // Renders one frame into an offscreen texture the size of the view, with linear filtering.
        // A failing render is logged and recording is still stopped.
        val result = BitmapResult()
        result.setFilter(GLES20.GL_LINEAR)
        result.changeSize(width, height)
        try {
            result.startRecord(true, 0)
            roxOperator?.render(true)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            result.stopRecord()
        }
        // Crop rectangle mapped with the copy made in renderFrame. y is flipped against the stage
        // height because GL rows start at the bottom: stage height 1000 and crop bottom 900 give y
        // 100.
        val multiRect = MultiRect.obtain()
        return showState.mapCropRect(glSafeTransformation, multiRect).toRounded().let {
            val x = it.left
            val y = stage.height() - it.bottom
            val width = it.width()
            val height = it.height()
            RectPool.recycleItem(multiRect)
            RectPool.recycleRect(it)
            // With sExportFormat the result is cut to the crop rectangle; otherwise the full
            // view-sized bitmap is read.
            if (sExportFormat) {
                result.crop(x, y, width, height)
            } else {
                result.readBitmap()
            }
        }
    }

    /**
     * Gets true if background rendering is allowed
     */
    override fun getAllowBackgroundRender() = backgroundRenderAllowed

    /**
     * Set true if the background renderer should cache the currently rendered image
     */
    open fun requestRender() {
        // The next renderFrame uses and resets the flag. requestUpdate passes the request on only
        // when ready or exporting.
        backgroundRenderAllowed = true
        requestUpdate(true)
    }

    /**
     * try to fit the zoom of the preview
     */
    protected fun fitStageZoom() {
        // Re-centres only when the zoom is below 1.01, which means at or near the fitted view.
        if (showState.zoom() < 1.01f) {
            showState.centerCanvas(true)
        }
    }

    /**
     * Override this in your custom preview class to intercept the auto updates
     */
    override fun onUpdate() {
        updateView()
    }

    /**
     * Equality and hash depend only on the runtime class, so any two views of the same class
     * compare equal.
     */
    override fun equals(other: Any?) = (other != null && javaClass == other.javaClass)
    override fun hashCode(): Int = javaClass.hashCode()

    override fun setupRoxOperator(): Boolean {
        // Needs a stage with a non-empty size and a show-state stage wider than 1. Otherwise it
        // returns false and leaves roxOperator unchanged.
        return if (stage.width() > 0 && stage.height() > 0 && showState.stageRect.width() > 1) {
            Renderer(stateHandler, false).also {
                // The settings classes come from the show state's dependency classes. The
                // RoxOperation classes are loaded from OperationClassesHolder.classes.
                it.setSettingClasses(*showState.dependencyClasses())
                it.setOperationClasses(
                    *ClassUtils.recursiveClassArrayLoad(
                        OperationClassesHolder.classes,
                        RoxOperation::class.java)
                )
                it.setListener(this)
                roxOperator = it
            }

            true
        } else {
            false
        }
    }

    /**
     * Hears the state events this view follows; they may come on any thread and are handled on the
     * main thread.
     */
    private val stateEventListener = StateHandler.EventListener { event, _ ->
        ThreadUtils.runOnMainThread(Runnable { onStateEvent(event) })
    }

    private fun onStateEvent(event: String) {
        // Each event name handled here must also be registered in onAttach, or its branch never
        // runs.
        when (event) {
            "EditorShowState.TRANSFORMATION" -> onShowStateChanged(showState)
            "EditorShowState.UI_OVERLAY_INVALID" -> invalidate()
            "LayerListSettings.BACKGROUND_COLOR" -> applyBackground(layerListSettings)
            "LayerListSettings.LAYER_LIST" -> {
                // Gives the listed layers the stage size, then redraws.
                updateLayerStage()
                updateView()
            }
            "LoadState.SOURCE_INFO" -> {
                // Transform settings and show state are built from the new load state before the
                // frame rate is read and the view is redrawn.
                val loadState = stateHandler.getStateModel(LoadState::class.java)
                transformSettings.initFromLoadState(loadState)
                showState.onLoadStateChanged(loadState)
                loadFrameRate(loadState)
                updateView()
            }
        }
    }

    override fun onAttach(stateHandler: StateHandler) {
        super.onAttach(stateHandler)
        // Pairs with unregisterCallback in onDetach.
        stateHandler.registerCallback(
            stateEventListener,
            "EditorShowState.TRANSFORMATION",
            "EditorShowState.UI_OVERLAY_INVALID",
            "LayerListSettings.BACKGROUND_COLOR",
            "LayerListSettings.LAYER_LIST",
            "LoadState.SOURCE_INFO"
        )

        // Sets uiSafeTransformation now instead of waiting for the next TRANSFORMATION event.
        showState.setPreviewView(this)
        val transformation = showState.obtainFullTransformation()
        uiSafeTransformation.set(transformation)
        transformation.recycle()


        backgroundColor = stateHandler.getSettings(LayerListSettings::class.java).backgroundColor

        layerListSettings.beginRead()
        try {
            // Every layer is attached here. updateLayerStage then calls attachToUi again and sizes
            // the layers that return true.
            layerListSettings.layerSettingsList.forEach { it.layer.attachToUi() }
        } finally {
            layerListSettings.endRead()
        }
        updateLayerStage()
        updateView()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // When the stage is hidden, the background colour is painted with Canvas; layer overlays
        // are drawn either way.
        if (!showState.isStageVisible()) {
            val layerListSettings = stateHandler.getSettings(LayerListSettings::class.java)
            canvas.drawColor(layerListSettings.backgroundColorInt)
        }

        layerListSettings.beginRead()
        try {
            layerListSettings.layerSettingsList.forEach {
                val layer = it.layer
                // Only CanvasLayer layers that report canDraw paint here.
                if (layer is CanvasLayer && layer.canDraw()) {
                    layer.draw(canvas)
                }
            }
        } finally {
            layerListSettings.endRead()
        }
    }

    /**
     * Saves the size of the View and recalculate them on size changes
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (stageAspectRatio == Float.MIN_VALUE)
            // For example, a first size of 1080x1920 gives 0.5625; later resizes leave it
            // unchanged.
            stageAspectRatio = w.toFloat() / h.toFloat()
        // The stage starts at 0,0 in view coordinates, whatever the screen position.
        stage.set(0, 0, w, h)
        layerListSettings.beginRead()
        try {
            layerListSettings.layerSettingsList.forEach {
                val layer = it.layer
                // Unlike updateLayerStage, this resizes every layer without checking readiness or
                // attachToUi.
                layer.onSizeChanged(stage.width(), stage.height())
            }
        } finally {
            layerListSettings.endRead()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are mapped through the inverse of the UI transformation before handleTouch sees
        // them.
        val transformation = uiSafeTransformation.inverted()
        val transformedEvent = TransformedMotionEvent.obtain(event, transformation)
        transformation.recycle()
        return try {
            handleTouch(transformedEvent)
        } finally {
            // Recycled even when handleTouch throws.
            transformedEvent.recycle()
        }
    }

    override fun onDetach(stateHandler: StateHandler) {
        super.onDetach(stateHandler)
        stateHandler.unregisterCallback(stateEventListener)
        layerListSettings.beginRead()
        try {
            layerListSettings.layerSettingsList.forEach { it.layer.detachFromUi() }
        } finally {
            layerListSettings.endRead()
        }

        // After this, render calls do nothing until setupRoxOperator creates a new renderer.
        this.roxOperator?.onRelease()
        this.roxOperator = null

        showState.setPreviewView(null)
    }


    override fun onGlDraw() {
        // Fixed GL state for each frame: blending, dithering, culling, sample coverage and polygon
        // offset are turned off, and the clear colour is set before rendering.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_DITHER)
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_SAMPLE_COVERAGE)
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
        GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST)

        GlCanvas.clearColor.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3])
        renderFrame()
    }

    @Suppress("unused")
    override fun requestUpdate(force: Boolean) {
        // Requests are dropped until the view is ready, except during an export.
        if (isReady() || editorSaveState.isExporting()) {
            super.requestUpdate(force)
        }
    }

    /**
     * Returns the topmost touchable layer hit by the event, scanning from the end of the list, or
     * null if none is hit.
     */
    fun findLayerAt(event: TransformedMotionEvent): AbsLayerSettings? {
        layerListSettings.beginRead()
        try {
            for (i in layerListSettings.layerSettingsList.size - 1 downTo 0) { // Check if we hit some layer
                val settings = layerListSettings.layerSettingsList[i]
                if (settings.layer.isTouchable() && settings.layer.hitTest(event)) {
                    return settings
                }
            }
            return null
        } finally {
            layerListSettings.endRead()
        }
    }

    /**
     * update the view
     */
    open fun updateView() {
        // Requests a redraw without forcing it.
        requestUpdate(false)
    }

    /**
     * @suppress
     */
    companion object {
        /**
         * Volatile flags shared by all instances; sDebugBitmap holds the last debug capture.
         */
        @Volatile
        private var sDebugEnabled = false
        @Volatile
        private var sDebugBitmap: Bitmap? = null
        @Volatile
        private var sExportFormat: Boolean = false
        /**
         * Upper limit for the pinch zoom scale in handleTouch.
         */
        private var sMaxZoom = 30f
    }
}
