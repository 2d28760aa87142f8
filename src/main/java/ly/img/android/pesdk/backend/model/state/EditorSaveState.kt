package ly.img.android.pesdk.backend.model.state

import editor.EditorType
import config.OperationClassesHolder
import app.media.ExportFormat
import app.media.ExportTarget
import android.app.Activity
import android.content.Context
import android.net.Uri
import ly.img.android.opengl.canvas.GlRenderThread
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.Renderer
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.utils.ClassUtils
import ly.img.android.pesdk.utils.DebugInfo
import ly.img.android.pesdk.utils.MediaSaver
import ly.img.android.pesdk.utils.ThreadUtils
import java.io.File
import java.io.IOException

/**
 * This state holds the export state of the editor and starts exports of the current
 * or of a new editor instance.
 */
class EditorSaveState : ImglyState() {
    /**
     * Volatile because startExport's render loop on the GL thread polls this flag while
     * finishExport clears it from another thread.
     */
    @Volatile
    private var exporting = false
    private var outputUri: Uri? = null
    private var exportFormat: ExportFormat? =
        ExportFormat.AUTO

    /**
     * The current Saver used for saving
     */
    var saver : AbstractRoxSaver? = null

    /**
     * This method resolves the current export format for the current state.
     */
    fun resolveExportFormat(): ExportFormat {
        // A null cached format falls back to the one in SaveSettings; reset sets it to null so the
        // next call resolves it again.
        var exportFormat = this.exportFormat ?: getSettings(SaveSettings::class).exportFormat

        // Only AUTO is resolved here; any explicit format is cached and returned unchanged.
        if (exportFormat == ExportFormat.AUTO) {
            //We are in auto detect mode, so we get the file format from the loadState
            val loadState = obtainSettings(LoadState::class.java)
            // Any source that is not an image exports as MP4.
            exportFormat = if (loadState.sourceType != LoadState.SourceType.IMAGE) {
                ExportFormat.VIDEO_MP4
            } else {
                val imageSource = loadState.getImageSource()
                // A missing image source counts as unsupported and so ends as JPEG.
                val imageFormat: ImageFileFormat = if (imageSource == null) {
                    ImageFileFormat.UNSUPPORTED
                } else {
                    imageSource.imageFormat
                }
                when (imageFormat) {
                    ImageFileFormat.GIF, ImageFileFormat.PNG -> ExportFormat.IMAGE_PNG
                    else -> ExportFormat.IMAGE_JPEG
                }
            }

            //We use png if the export needs transparency.
            val showState = getSettings(EditorShowState::class)
            // Transparency overrides the choice from the source, even for a JPEG or video source.
            if (showState.isAlphaImage()) {
                exportFormat = ExportFormat.IMAGE_PNG
            }
        }
        // The resolved value is cached, so later calls skip detection until reset is called.
        this.exportFormat = exportFormat
        return exportFormat
    }

    /**
     * Check if the given part of the SateModel changed.
     *
     * @param withoutTrim Should the trim settings in the computation be ignored.
     *
     * @return an [Boolean] that indicate if the states changed that requires a save.
     */
    fun hasChangedSettings(withoutTrim: Boolean): Boolean {
        // Uses non short-circuit or, so every name is checked; the settings are matched by fully
        // qualified class name.
        var hasChanges = containsSettingsName("ly.img.android.pesdk.backend.model.state.TransformSettings") or
                containsSettingsName("ly.img.android.pesdk.backend.model.state.FilterSettings") or
                containsSettingsName("ly.img.android.pesdk.backend.model.state.FocusSettings") or
                containsSettingsName("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings") or
                containsSettingsName("ly.img.android.pesdk.backend.model.state.AudioOverlaySettings") or
                containsSettingsName("ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings")
        // Video composition counts only in the VESDK editor.
        if (getConfig() === EditorType.VESDK) {
            hasChanges = hasChanges or containsSettingsName("ly.img.android.pesdk.backend.model.state.VideoCompositionSettings")
        }
        // Trim settings count only when the caller does not ask to ignore them.
        if (!withoutTrim) {
            hasChanges = hasChanges or containsSettingsName("ly.img.android.pesdk.backend.model.state.TrimSettings")
        }
        // Any layer list settings always count as a change.
        return containsSettings(LayerListSettings::class.java) or hasChanges
    }

    /**
     * Ask if the editor is currently in exporting mode.
     *
     * @return [Boolean] `true` if the editor is currently exporting.
     * `false` if the editor is ready to start the next export
     */
    fun isExporting(): Boolean {
        return exporting
    }

    /**
     * Start an async export and send the result to the given callback
     * To track the state use [ProgressState]
     */
    fun startExport(glContext: Context?, listener: SaveListener, progressListener: ProgressState.ProgressListener?) {
        exporting = true
        notifyChanged(EXPORT_START)

        val showState = obtainSettings(EditorShowState::class.java)
        val editorViewHandle = showState.previewView

        // With a live editor view the export runs through the view's render cycle, and
        // finishExport later delivers the stored callback.
        if (editorViewHandle != null) {
            callback = listener
            if (progressListener != null) {
                val progressState = obtainSettings(ProgressState::class.java)
                progressState.setProgressListener(progressListener)
            }
            editorViewHandle.requestRender()
        } else {
            // Without a view handle there is no callback to hold; the listener is handed straight
            // to SaveCompleteTask after the offscreen loop, so finishExport skips its own
            // notification.
            callback = null
            // The GL work is posted from here, so this must be called on the main thread.
            ThreadUtils.checkMainThread()
            GlRenderThread.post {
                // Reuses the attached StateHandler when present; otherwise a new one is built on
                // the GL thread from this state list.
                val stateHandler: StateHandler = getStateHandler() ?: StateHandler(glContext, owner as SettingsList)

                stateHandler[LoadState::class].loadSource()
                val showState = stateHandler[EditorShowState::class]
                // The offscreen viewport is a fixed square of MAX_EXPORT_RESOLUTION, e.g. 1000 by
                // 1000.
                showState.setStageBounds(0, 0, MAX_EXPORT_RESOLUTION, MAX_EXPORT_RESOLUTION)
                val renderer =
                    Renderer(stateHandler, true)
                renderer.setOperationClasses(*getRoxOperations())
                val progressState = stateHandler[ProgressState::class]
                progressState.startExport()
                DebugInfo.log("Renderer", "start rendering")
                // The loop keeps rendering frames until finishExport clears the volatile exporting
                // flag, so this thread blocks until the saver reports completion; a saver that
                // never finishes keeps it here.
                do {
                    DebugInfo.log("Renderer", "render frame")
                    renderer.render(false)
                    DebugInfo.log("Renderer", "after render frame")
                } while (isExporting())
                DebugInfo.log("Renderer", "render done")
                val loadSettings = stateHandler[LoadSettings::class]
                val loadUri = loadSettings.source
                val outUri = getOutputUri()
                ThreadUtils.execute(SaveCompleteTask(listener, stateHandler, loadUri, outUri))
            }
        }

    }

    /**
     * Finish the current export. This could only be called by the system.
     * This will notify the export callback and the state observers.
     */
    fun finishExport() {
        if (callback != null) {
            val loadSettings = obtainSettings(LoadSettings::class.java)
            val loadUri = loadSettings.source
            val outUri = outputUri
            val stateHandler =  getStateHandler()

            ThreadUtils.execute(object : ThreadUtils.ThreadTask() {
                public override fun run() {
                    // Runs on a worker task; the callback is cleared after use so one export
                    // notifies at most once.
                    callback?.onSaved(stateHandler, loadUri, outUri)
                    callback = null
                }
            })
        }
        // Clearing this flag ends the render loop in startExport.
        exporting = false

        val outUri = outputUri
        val saveSettings = getSettings(SaveSettings::class)
        // For gallery output the entry made for the export is shown in the gallery once the export
        // finishes.
        if (saveSettings.getOutputType() == ExportTarget.GALLERY_URI && outUri != null) {
            MediaSaver.publish(outUri)
        }
        notifyChanged(EXPORT_DONE)
    }

    /**
     * Start an export to the output system configured in [SaveSettings].
     *
     * @see SaveSettings
     */
    fun exportTo(activity: Activity, onError: () -> Unit, onSuccess: () -> Unit) {
        // Clears the cached uri and format so the format is resolved from the current settings.
        reset()
        val saveSettings = getSettings(SaveSettings::class)
        val globalReceiver: (Uri?) -> Unit
        when (saveSettings.getOutputType()) {
            ExportTarget.TEMP -> {
                val ext = resolveExportFormat().extension
                try {
                    // The extension from the resolved format is used as the temp file suffix.
                    val file = File.createTempFile(TEMP_FILE_PREFIX, ext)
                    outputUri = Uri.fromFile(file)
                    onSuccess()
                } catch (e: IOException) {
                    // On failure neither onSuccess nor onError is called.
                    e.printStackTrace()
                }
            }
            ExportTarget.USER_URI -> {
                outputUri = saveSettings.outputUri
                onSuccess()
            }
            ExportTarget.GALLERY_URI -> {
                // The gallery saver reports the uri asynchronously; a null uri means failure and
                // calls onError.
                globalReceiver = { uri ->
                    outputUri = uri

                    val error = outputUri == null
                    val action = if (error) onError else onSuccess
                    action()
                    Unit
                }

                MediaSaver.save(
                    activity,
                    resolveExportFormat(),
                    saveSettings.outputFolder ?: "",
                    SaveSettings.nameTemplateProcessor(saveSettings.outputName ?: System.currentTimeMillis().toString()),
                    globalReceiver
                )
            }
        }
    }

    fun reset() {
        outputUri = null
        exportFormat = null
    }

    /**
     * Start an export and send the result to the given callback.
     */
    fun exportWithCallback(glContext: Context?, callback: (StateHandler, Uri?, Uri?) -> Unit) {
        // No progress listener is set for this path.
        startExport(glContext, CompletionCallbackAdapter(callback), null)
    }

    /**
     * The uri of the current export result.
     */
    fun getOutputUri(): Uri? {
        return outputUri
    }

    /**
     * Set the current render result that should now be exported.
     */
    fun setOutputUri(outputUri: Uri?) {
        this.outputUri = outputUri
    }

    /**
     * Listener of an export that was started through the editor view.
     */
    private var callback: SaveListener? = null

    /**
     * Loads the operation classes used to render the export.
     */
    fun getRoxOperations(): Array<Class<out RoxOperation>> {
        return ClassUtils.recursiveClassArrayLoad(
            OperationClassesHolder.classes,
            RoxOperation::class.java
        )
    }

    fun interface SaveListener {
        /**
         * This method will be called when the export has been done.
         *
         * @param stateHandler the used StateHandler for the export
         * @param sourceUri    the [Uri] to the source image / video
         * @param resultUri    the [Uri] to the exported result. This might be temp uri
         */
        fun onSaved(stateHandler: StateHandler, sourceUri: Uri?, resultUri: Uri?)
    }

    /**
     * A class for running the save complete task
     */
    class SaveCompleteTask(
        private val listener: SaveListener,
        private val stateHandler: StateHandler,
        private val sourceUri: Uri?,
        private val resultUri: Uri?
    ) : ThreadUtils.ThreadTask() {
        public override fun run() {
            listener.onSaved(stateHandler, sourceUri, resultUri)
            // Marks the task as finished after the listener has run.
            ThreadUtils.finishTask()
        }
    }

    /**
     * Adapter that forwards the result of a [SaveListener] to a plain callback function.
     */
    class CompletionCallbackAdapter(private val callback: (StateHandler, Uri?, Uri?) -> Unit) :
        SaveListener {
        public override fun onSaved(stateHandler: StateHandler, sourceUri: Uri?, resultUri: Uri?) {
            callback(stateHandler, sourceUri, resultUri)
        }
    }

    /**
     * EXPORT_START and EXPORT_DONE are the event names sent through notifyChanged to state
     * observers.
     */
    companion object {
        const val EXPORT_START: String = "EditorSaveState.EXPORT_START"
        const val EXPORT_DONE: String = "EditorSaveState.EXPORT_DONE"
        private const val TEMP_FILE_PREFIX = "imgly_"

        /**
         * Viewport size used for the offscreen export render.
         */
        private const val MAX_EXPORT_RESOLUTION = 1000
    }
}
