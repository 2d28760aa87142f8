/*
 * Exports the edited video by driving an encoder one chunk at a time for a save operation.
 * startExport works out size, frame rate, bitrate and trim range from the settings. It then builds
 * either a VideoExporter for a single fast-trimmable part or a VideoComposition, and must run
 * before the chunk methods, which use the lateinit encoder. processChunk feeds rendered tiles to
 * the encoder frame by frame, and an IllegalStateException there or in startExport disables fast
 * trimming and rebuilds the export. progressTime is shared between the chunk path and a
 * main-thread loop that reports progress while progressUpdateEnabled is true.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import texture.ImageResult
import android.net.Uri
import app.geometry.MultiRect
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.utils.ThreadUtils
import video.export.Composition
import video.export.VideoComposition
import video.export.VideoExporter
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class RoxSaverVideo(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {
    /**
     * Each settings object is looked up from stateHandler on first use and then reused for the
     * life of this saver.
     */
    private val loadSettings: LoadSettings by lazy { stateHandler.obtainSettings(LoadSettings::class.java) }
    private val loadState: LoadState by lazy { stateHandler.obtainSettings(LoadState::class.java) }
    private val showState: EditorShowState by lazy { stateHandler.obtainSettings(EditorShowState::class.java) }
    private val saveState: EditorSaveState by lazy { stateHandler.obtainSettings(EditorSaveState::class.java) }

    private val videoState: VideoState by lazy { stateHandler.obtainSettings(VideoState::class.java) }
    private val trimSettings: TrimSettings by lazy { stateHandler.obtainSettings(TrimSettings::class.java) }
    private val progressState: ProgressState by lazy { stateHandler.obtainSettings(ProgressState::class.java) }
    private val transformSettings: TransformSettings by lazy { stateHandler.obtainSettings(TransformSettings::class.java) }

    private val videoSaveSettings: VideoEditorSaveSettings by lazy {
        stateHandler.obtainSettings(VideoEditorSaveSettings::class.java)
    }
    private val videoCompositionSettings: VideoCompositionSettings by lazy {
        stateHandler.obtainSettings(VideoCompositionSettings::class.java)
    }

    /**
     * Cleared after a failed attempt so the next startExport builds the encoder without fast
     * trimming; nothing here sets it back to true.
     */
    private var allowFastTrim = true
    private lateinit var videoEncoder: Composition
    /**
     * Last frame handed to the encoder; interruptChunkBench passes it to updatePreviewTexture and
     * clears it.
     */
    private var previewTexture: ImageResult? = null
    private var exportWidth: Int = DEFAULT_VALUE
    private var exportHeight: Int = DEFAULT_VALUE
    private var exportFPS: Int = DEFAULT_VALUE
    var progressTime: Long = DEFAULT_VALUE.toLong()
    var progressDuration: Long = DEFAULT_VALUE.toLong()
    var progressUpdateEnabled = false
        set(enable) {
            // Only the false-to-true change starts the update loop, so enabling it again while it
            // runs (startExport can enable it twice after a retry) does not start a second
            // loop.
            if (enable && !field) {
                field = true
                doUpdateProgress()
            } else {
                field = enable
            }
        }

    /**
     * Reposts itself on the main thread for as long as progressUpdateEnabled stays true, so
     * setting the flag to false ends the loop at the next pass.
     */
    private fun doUpdateProgress() {
        if (progressUpdateEnabled) {
            ThreadUtils.runOnMainThread {
                val trimSettingsStartTime = trimSettings.getClampedStartTime()
                // Recomputed on each pass as the clamped trim end, or the video duration when that
                // end is 0 or less, minus the trim start, kept at least 1. For example, start 2000
                // and end 0 with a duration of 10000 give 8000.
                progressDuration =
                    ((trimSettings.getClampedEndTime().takeIf { it > 0 } ?: videoState.durationInNano) -
                        trimSettingsStartTime).coerceAtLeast(1)
                progressState.reportExportProgress(0, progressDuration, progressTime)

                doUpdateProgress()
            }
        }
    }

    override fun startChunkBench() {
        if (!videoEncoder.isFinished) {
            videoEncoder.resume()
        }
    }


    override fun processChunk(index: Int): ChunkResult {
        val trimRangeStartTime = trimSettings.getClampedStartTime()
        // Once the encoder has finished, its remaining time stamps are read until it returns a
        // negative value, and each one becomes an offset from the trim start for progress.
        if (videoEncoder.isFinished) {
            try {
                while (true) {
                    val videoEncoderCurrentTimeUs = videoEncoder.currentTimeUs
                    if (videoEncoderCurrentTimeUs >= 0) {
                        this.progressTime = videoEncoderCurrentTimeUs - trimRangeStartTime
                    } else {
                        break
                    }
                }
            } catch (e: IllegalStateException) {
                // A failure while draining is handled like one in startExport: the export is
                // rebuilt without fast trimming and the bench keeps going.
                this.allowFastTrim = false
                startExport()
                return ChunkResult.PROCESSING
            }
            return ChunkResult.DONE
        }
        // While the video has a frame ready, each chunk renders one tile of the transformed area,
        // sends it to the encoder, then asks for the next frame.
        if (videoState.readyForPreview) {
            val rect = showState.transformRect(MultiRect.obtain())
            val imageResult = requestTile(rect)
            rect.recycle()
            // With no tile yet, nothing advances and the same frame is tried again on a later
            // chunk.
            if (imageResult == null) return ChunkResult.INIT_PHASE
            this.previewTexture = imageResult
            this.progressTime = videoState.presentationTime
            videoEncoder.renderFrame(imageResult)
            videoState.requestNextFrame()
            return ChunkResult.PROCESSING
        }
        // Turning this off ends the main-thread progress loop started by startExport.
        progressUpdateEnabled = false
        return ChunkResult.DONE
    }

    /**
     * Pauses the encoder between benches and passes the last encoded frame to
     * updatePreviewTexture, so that frame is shown at most once.
     */
    override fun interruptChunkBench() {
        if (!videoEncoder.isFinished) {
            videoEncoder.pause()
        }

        previewTexture?.let {
            this.updatePreviewTexture(it)
        }
        previewTexture = null
    }

    override fun startExport() {
        // A fixed-size aspect overrides the export size setting. An auto export size uses the
        // on-screen transformed rect rounded to whole pixels; otherwise the configured width and
        // height are used.
        if (transformSettings.getCurrentAspect().hasFixedSize()) {
            exportWidth = transformSettings.getCurrentAspect().fixedWidth()
            exportHeight = transformSettings.getCurrentAspect().fixedHeight()
        } else if (videoSaveSettings.exportSize.isAuto) {
            val rect = showState.transformRect(MultiRect.obtain())
            exportWidth = rect.width.roundToInt()
            exportHeight = rect.height.roundToInt()
            rect.recycle()
        } else {
            exportWidth = videoSaveSettings.exportSize.width
            exportHeight = videoSaveSettings.exportSize.height
        }

        // Uses the configured frame rate unless it is -1, then the source's frame rate, then 60.
        // toInt truncates, so 29.97 becomes 29.
        exportFPS =
            (videoSaveSettings.exportFrameRate.takeIf { it != -1 } ?: loadState.getVideoSource()?.fetchFormatInfo()?.frameRate
            ?: 60.0).toInt()

        try {
            val videoCompositionParts = videoCompositionSettings.parts
            val outputUri = saveState.getOutputUri()
                ?: throw RuntimeException("SaveState outputUri must be set")


            val trimRangeStartTime = trimSettings.getClampedStartTime()
            // Falls back from the clamped trim end to the video duration, then to the end of the
            // last composition part, taking each step only when the earlier value is not positive.
            val endTime = trimSettings.getClampedEndTime().takeIf { it > 0 }
                ?: videoState.durationInNano.takeIf { it > 0 } ?: videoCompositionParts.last().end

            // Takes the first of: bits per pixel times pixels per second, a positive configured
            // bitRate, the source's bits per pixel per frame scaled to the export size and rate,
            // or 0.08 bits per pixel per frame. A 10,000,000 bps source at 1280x720 and 30 fps,
            // exported at 1920x1080 and 30 fps, gives 22,500,000. The fallback at 1920x1080 and 30
            // fps gives 4,976,640.
            val bitRate = videoSaveSettings.bitsPerPixel?.let {
                (it * exportWidth * exportHeight * exportFPS).roundToInt()
            } ?: videoSaveSettings.bitRate.takeIf { it > 0 }
            ?: videoCompositionParts.firstOrNull()?.source?.let { videoSource ->
                val bitRate = videoSource.fetchBitrate()
                // Missing format info or a non-positive source bitrate leaves no positive value
                // here, so the 0.08 fallback applies.
                videoSource.fetchFormatInfo()?.let { formatInfo ->
                    if (bitRate > 0) {
                        ((bitRate / (formatInfo.size.width * formatInfo.size.height).toFloat() / formatInfo.frameRate) *
                            exportWidth * exportHeight * exportFPS).roundToInt()
                    } else {
                        -1
                    }
                }
            }?.takeIf { it > 0 } ?: (0.08f * exportWidth * exportHeight * exportFPS).roundToInt()

            val mimeType = saveState.resolveExportFormat().mimeType

            val iFrameIntervalInSeconds = videoSaveSettings.iFrameIntervalInSeconds

            val isEmptySource = loadState.getVideoSource()?.sourceType == VideoSource.SOURCE_TYPE.EMPTY
            // Fast trimming requires three things: it is still allowed after any earlier failure,
            // it is enabled in the save settings, and hasChangedSettings returns false for it. The
            // source must also not be EMPTY.
            val isFastTrim = allowFastTrim && videoSaveSettings.allowFastTrim &&
                !saveState.hasChangedSettings(videoSaveSettings.allowFastTrim) && !isEmptySource

            val isUseMuted = trimSettings.isMuted
            val isUseOrientationMatrixMetadata = videoSaveSettings.allowOrientationMatrixMetadata

            // Only a single composition part can use VideoExporter; several parts, or no fast
            // trimming, go through VideoComposition, which is given stateHandler.
            videoEncoder = if (videoCompositionParts.size == 1 && isFastTrim) {
                val videoSource = videoCompositionParts[0].source
                val displayOrientation = loadState.getVideoSource()?.fetchFormatInfo()?.rotation ?: 0
                // Exports the overlap of the trim range and the part's own trim window; for
                // example, trim 2–10 s and part 3–8 s give 3–8 s.
                val trimmerStartTime = max(trimRangeStartTime, videoCompositionParts[0].trimStart)
                val trimmerEndTime = min(endTime, videoCompositionParts[0].trimEnd)
                VideoExporter(
                    videoSource, outputUri, displayOrientation,
                    exportWidth, exportHeight, exportFPS,
                    bitRate, mimeType,
                    startTime = trimmerStartTime, endTime = trimmerEndTime,
                    iFrameIntervalInSeconds = iFrameIntervalInSeconds,
                    isFastTrim = isFastTrim, isUseMuted = isUseMuted,
                    isUseOrientationMatrixMetadata = isUseOrientationMatrixMetadata
                )
            } else {
                VideoComposition(
                    stateHandler, outputUri,
                    exportWidth, exportHeight, exportFPS,
                    bitRate, mimeType,
                    startUs = trimRangeStartTime, endUs = endTime,
                    skipAudio = isUseMuted
                )
            }
        } catch (e: IllegalStateException) {
            // Retry once without fast trimming before giving up
            if (allowFastTrim) {
                allowFastTrim = false
                startExport()
            } else {
                // A second failure, with fast trimming already off, reaches the caller.
                throw e
            }
        }

        // Starts the main-thread progress loop once an encoder has been built.
        progressUpdateEnabled = true
    }

    override fun finishingExport() {
        videoEncoder.stop()
    }


    override fun onGlContextCreated() {
        super.onGlContextCreated()
        // The GL context can be created before startExport has built an encoder, so this check
        // guards the lateinit access; only a VideoComposition gets initGl.
        if (::videoEncoder.isInitialized) {
            (videoEncoder as? VideoComposition)?.initGl()
        }
    }

    companion object {
        /**
         * Starting value for export size, frame rate and progress fields until startExport and
         * processChunk set them.
         */
        const val DEFAULT_VALUE = 0
    }
}
