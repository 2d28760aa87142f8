package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import editor.EditorType
import geometry.ImageSize
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * This state encapsulates the process to load the source
 * and notifies all subscribers of that progress. <br>
 * Here is the progress of loading documented:
 * <ul>
 *     <li> <code>LoadState.SOURCE_PRELOADED</code> - call via <code>notifySourcePreloaded()</code></li>
 *     <li> <code>LoadState.IS_READY</code> - sent when the source was loaded and its type is known.
 *     A broken or unsupported source is reported afterwards with <code>LoadState.SOURCE_IS_BROKEN</code>
 *     or <code>LoadState.SOURCE_IS_UNSUPPORTED</code>.</li>
 *     <li> <code>LoadState.SOURCE_INFO</code> - sent by the loading thread after loading has finished.
 *     After receiving this notification [LoadState.sourceType] and [LoadState.isBroken] are available.</li>
 * </ul>
 */
open class LoadState : ImglyState() {

    enum class SourceType {
        UNKNOWN,
        BROKEN,
        IMAGE,
        VIDEO,
        MOTION_PHOTO
    }

    /**
     * Resolved on first use, so the settings model is only looked up once loading actually needs
     * it.
     */
    private val loadSettings: LoadSettings by lazy { obtainSettings(LoadSettings::class.java) }

    private var imageSource: ImageSource? = null
        private set

    /**
     * Returns the [ImageSource] if the editor is a PESDK editor.
     * @return the [ImageSource] or null
     */
    fun getImageSource(): ImageSource? {
        // The source is kept for any editor type but only exposed to the photo editor, so a video
        // editor always sees null here.
        return if (config == EditorType.PESDK) imageSource else null
    }

    var sourceType = SourceType.UNKNOWN
        private set

    private var videoSource: VideoSource? = null
        private set

    fun getSourceSize(): ImageSize {
        // Tries the image size first, then the rotated video size, and falls back to
        // ImageSize.EMPTY when neither source is available.
        return getImageSource()?.size ?: getVideoSource()?.fetchFormatInfo()?.rotatedSize ?: ImageSize.EMPTY
    }

    fun getVideoSource(): VideoSource? {
        return if (config == EditorType.VESDK) videoSource else null
    }

    private var loadStarted = false

    /** True while the source is being loaded. */
    fun isLoadingSource() = loadStarted

    open fun isBroken(): Boolean {
        return sourceType === SourceType.BROKEN
    }

    open fun hasSource(): Boolean {
        return sourceType !== SourceType.UNKNOWN
    }

    fun isUnsupported(): Boolean {
        val pesdkUnsupported = config == EditorType.PESDK && sourceType !== SourceType.IMAGE
        val vesdkUnsupported = config == EditorType.VESDK && sourceType !== SourceType.VIDEO
        return pesdkUnsupported || vesdkUnsupported
    }

    private fun reportSourceErrors() {
        if (sourceType === SourceType.BROKEN) {
            notifyChanged("LoadState.SOURCE_IS_BROKEN")
        }

        if (isUnsupported()) {
            notifyChanged("LoadState.SOURCE_IS_UNSUPPORTED")
        }
    }

    open fun loadSource() {
        // Without a source URI the type becomes BROKEN and the method returns early, so IS_READY
        // is not dispatched on this path.
        val uri: Uri = loadSettings.source ?: run {
            loadStarted = false
            sourceType = SourceType.BROKEN
            return
        }

        val newImageSource = ImageSource.create(uri)
        if (newImageSource.isSupportedImage()) {
            imageSource = newImageSource
            sourceType = SourceType.IMAGE
        }

        // Goes through the getter, so outside the photo editor a supported image is still probed
        // as a video.
        if (getImageSource() == null) {
            val newVideoSource = VideoSource.create(uri)
            if (newVideoSource.fetchFormatInfo() != null) {
                videoSource = newVideoSource
                sourceType = SourceType.VIDEO
            }
            // The video source is kept even when its format info is null, so the source is never
            // left unset once this branch runs.
            videoSource = newVideoSource
        }

        // Cleared so that a later onEditorShow can start another load.
        loadStarted = false

        // A URI that is neither a supported image nor a readable video ends up BROKEN rather than
        // UNKNOWN.
        if (sourceType === SourceType.UNKNOWN) {
            sourceType = SourceType.BROKEN
        }

        notifyChanged("LoadState.IS_READY")
        // Errors are reported after IS_READY, so listeners already know the source type when the
        // broken or unsupported event arrives.
        reportSourceErrors()
    }

    protected open fun onEditorShow(editorShowState: EditorShowState) {
        // The loadStarted flag prevents a second worker thread while one load is still running.
        if (editorShowState.isReady && !loadStarted) {
            loadStarted = true
            val threadName = "ImageSourcePathLoad" + System.identityHashCode(null)
            object : ThreadUtils.WorkerThreadTask(threadName) {
                override fun run() {
                    loadSource()
                    // SOURCE_INFO is sent from the worker thread after loadSource returns, so
                    // receivers are not on the thread that called onEditorShow.
                    notifyChanged("LoadState.SOURCE_INFO")
                }
            }.execute()
        }
    }

    fun notifySourcePreloaded() {
        notifyChanged("LoadState.SOURCE_PRELOADED")
    }

    fun notifySourceBroken() {
        notifyChanged("LoadState.SOURCE_IS_BROKEN")
    }
}
