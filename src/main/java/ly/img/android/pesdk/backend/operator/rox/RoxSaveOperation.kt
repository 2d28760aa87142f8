/*
 * Runs an export as a render operation. While the editor save state reports an export, each pass
 * advances a saver by one chunk, shows any texture it returns in the preview, and flags itself
 * dirty until the saver finishes. Without an export, it renders the source at full stage size with
 * preview mode off. The saver is created once per export, kept in the shared save state and
 * cleared when done. Companion counters let other code ask for low-priority background encoding.
 */
package ly.img.android.pesdk.backend.operator.rox

import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.PngRoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG
import ly.img.android.pesdk.utils.ThreadUtils
import app.media.ExportFormat
import programs.GlProgramShapeDraw
import app.geometry.MultiRect
import app.geometry.RecyclableHolder
import render.request.RenderRequest
import render.request.Request
import texture.ImageResult

open class RoxSaveOperation : RoxGlOperation() {

    private val loadState: LoadState by lazy {
        stateHandler.obtainSettings(LoadState::class.java)
    }

    private val showState: EditorShowState by lazy {
        stateHandler.obtainSettings(EditorShowState::class.java)
    }

    private val saveState: EditorSaveState by lazy {
        stateHandler.obtainSettings(EditorSaveState::class.java)
    }

    private val saveSettings: SaveSettings by lazy {
        stateHandler.obtainSettings(SaveSettings::class.java)
    }

    private val editorSaveState: EditorSaveState by lazy {
        stateHandler.obtainSettings(EditorSaveState::class.java)
    }

    /**
     * Set by onRelease and cleared on the next doOperation, which then calls onGlContextCreated on
     * any stored saver.
     */
    private var contextLost: Boolean = false

    /**
     * Makes onExportStarted and initSaver run once per export, and pairs onExportFinished with
     * that start.
     */
    private var isStarted = false

    override fun getEstimatedMemoryConsumptionFactor(): Float {
        return estimatedMemoryConsumptionFactor
    }

    /**
     * Nothing in this class assigns it, so the reported factor stays 0.
     */
    private var estimatedMemoryConsumptionFactor: Float = 0.0f

    override fun glSetup(): Boolean {
        return true
    }

    /**
     * Used only by showTextureInPreview to draw a texture into the preview.
     */
    private val screenShape by SetupInit(::GlRect)
    private val drawToScreenProgram by SetupInit(::GlProgramShapeDraw)

    override fun onRelease() {
        super.onRelease()
        contextLost = true
    }

    /**
     * Builds a saver only when none is stored. Video sources load the video saver by reflection
     * and fall back to the PNG saver if loading or construction throws. Image sources pick the
     * saver by the resolved export format, and any format other than JPEG or PNG throws.
     */
    private fun initSaver() {
        if (saveState.saver == null) {
            val saver: AbstractRoxSaver = if (loadState.sourceType == LoadState.SourceType.VIDEO) {
                try {
                    val constructor = Class.forName("ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo").getConstructor(RoxSaveOperation::class.java)
                    constructor.newInstance(this) as AbstractRoxSaver
                } catch (e: Exception) {
                    PngRoxSaver(this)
                }
            } else when (editorSaveState.resolveExportFormat()) {
                ExportFormat.IMAGE_JPEG -> RoxSaverJPEG(this)
                ExportFormat.IMAGE_PNG -> PngRoxSaver(this)
                else -> throw RuntimeException("Can not save unknown format")
            }

            saveState.saver = saver
        }
    }

    override fun doOperation(requested: RenderRequest): ImageResult? {
        if (contextLost) {
            contextLost = false
            saveState.saver?.onGlContextCreated()
        }
        // During an export this branch always returns null. The rendered output comes from the
        // saver, not from the return value.
        if (editorSaveState.isExporting()) {
            if (!isStarted) {
                isStarted = true
                if (!isHeadlessRendered) {
                    ThreadUtils.onExportStarted()
                }
                initSaver()
            }

            val saver = saveState.saver
                    ?: throw RuntimeException("Export Saver lost")

            // True only when the preview is not resumed and both counters are positive. For
            // example, with one low-priority acquire and one background acquire while paused, it
            // is true; if either count is 0, it is false.
            saver.lowPriority = (!showState.isPreviewResumed()
                    && instancedForceLowPriority.get() > 0
                    && backgroundTaskCount.get() > 0)

            saver.doAChunkOfWork()?.let {
                showTextureInPreview(it)
            }

            // On finish, the saver is dropped so that the next export's first pass creates a new
            // one through initSaver.
            if (saver.isFinished) {
                editorSaveState.finishExport()

                if (isStarted) {
                    isStarted = false
                    if (!isHeadlessRendered) {
                        ThreadUtils.onExportFinished()
                    }
                }
                saveState.saver = null

            } else {
                // Marking the operation dirty makes the renderer call doOperation again, which
                // drives the next chunk.
                flagAsDirty()
            }
            return null
        }

        // Copies the request with preview mode off and a region from (0, 0) to (stageWidth,
        // stageHeight), then recycles the copy once the texture is obtained.
        val request = Request.obtain(requested)
        request.setPreviewMode(false)
        request.setRegion(MultiRect.obtain(0, 0, showState.stageWidth, showState.stageHeight))
        val texture = requestSourceAsTexture(request)
        request.recycle()
        return texture
    }

    /**
     * Does nothing without a preview view. A non-null region skips reshaping, so the quad keeps
     * its previous shape.
     */
    protected fun showTextureInPreview(texture: ImageResult, region: MultiRect? = null) {
        if (showState.previewView != null) {

            if (region == null) {
                val wrapper = RecyclableHolder.obtain()
                // on screen we cutout and show the current texture
                val cropRect = wrapper.own(showState.obtainVisibleCropRect())
                val screenQuad = screenShape
                // Fits the visible crop rect's width and height into the stage size to size the
                // on-screen quad.
                val screenDraw = wrapper.own(MultiRect.obtainFitted(cropRect.width.toDouble(),
                        cropRect.height.toDouble(), showState.stageWidth.toDouble(), showState.stageHeight.toDouble()))
                screenDraw.reapply()

                screenQuad.setShape(screenDraw)
                wrapper.recycle()
            }

            // The program must be enabled on the shape before the image is set and drawn, and
            // disabled afterwards.
            screenShape.enable(drawToScreenProgram)
            drawToScreenProgram.setImage(texture)
            screenShape.draw()
            screenShape.disable()
        }
    }

    companion object {
        /**
         * Each acquire must be matched by one release, because lowPriority and
         * backgroundEncodingIsRunning only check whether a count is above zero.
         */
        private val instancedForceLowPriority = AtomicInteger(0)
        private val backgroundTaskCount = AtomicInteger(0)

        /**
         * Marks a background encoding task as running.
         *
         * Don't forget to call [releaseBackgroundEncoding]
         */
        @JvmStatic
        fun acquireBackgroundEncoding() {
            backgroundTaskCount.incrementAndGet()
        }

        /**
         * This can be used to ask the [RoxSaveOperation] to render in background mode
         *
         * Don't forget to call [releaseLowPriorityBackgroundEncoding]
         */
        @JvmStatic
        fun acquireLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.incrementAndGet()
        }

        /**
         * Returns true while at least one background encoding task is acquired.
         */
        @JvmStatic
        fun backgroundEncodingIsRunning(): Boolean {
            return backgroundTaskCount.get() > 0
        }

        /**
         * This will release the background encoding task.
         *
         * @see acquireBackgroundEncoding
         */
        @JvmStatic
        fun releaseBackgroundEncoding() {
            backgroundTaskCount.decrementAndGet()
        }

        /**
         * This will release the low priority task.
         *
         * @see acquireLowPriorityBackgroundEncoding
         */
        @JvmStatic
        fun releaseLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.decrementAndGet()
        }
    }
}
