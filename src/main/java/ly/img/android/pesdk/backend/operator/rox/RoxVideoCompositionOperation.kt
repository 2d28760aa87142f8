/*
 * Renders the frame of a multi-clip video composition for each render request into one output
 * texture, and starts, pauses or stops an audio player to match. Two video textures form a
 * two-slot ring: the current one shows the clip at the requested time, and the other is pointed at
 * and pre-seeked into the target clip, so a switch only flips an index. In preview mode the time
 * comes from the playback position; while exporting it comes from a frame counter stepped by
 * advanceFrame and cleared by resetFrameCounter. A fair lock keeps doOperation and
 * resetVideoTextures from touching the texture pair at the same time.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.opengl.GLES20
import composition.Part as VideoClip
import app.geometry.MultiRect
import app.geometry.PooledMatrix
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import texture.BitmapResult
import texture.ImageResult
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ResettableLazy
import render.request.RenderRequest

open class RoxVideoCompositionOperation : RoxGlOperation() {

    private val loadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val videoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
    private val trimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }
    private val editorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val editorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }

    private val videoCompositionSettings by lazy {
        stateHandler.getStateModel(VideoCompositionSettings::class.java)
    }
    private val saveSettings by lazy { stateHandler.getStateModel(SaveSettings::class.java) }

    /**
     * The player is built only when initialize() is called and is released through release() when
     * the holder is destroyed.
     */
    private val audioPlayerHolder = ResettableLazy<AudioSourcePlayer>(destroy = { it.release() }) {
        AudioSourcePlayer(
            stateHandler,
            AudioCompositionPCMData(stateHandler),
            true,
            true
        )
    }

    /**
     * Read fresh on each access, so edits to the composition show up on the next call.
     */
    private val clips get() = videoCompositionSettings.parts

    private val isSaving: Boolean get() = editorSaveState.isExporting()

    /**
     * Set once doOperation finds clips to render, and cleared when the composition is empty; it
     * gates the frame counter, refresh and rewind calls.
     */
    private var active = false

    private var frameIndex = 0

    /**
     * Time of the last frame computed from frameIndex at frameRate.
     */
    private var frameTimeNano = 0L

    /**
     * Forces the non-preview branch to reassign the clip even when it equals lastClip; set by
     * resetFrameCounter and onRelease, cleared by rewind.
     */
    private var seekPending = true

    /**
     * Falls back to 1.0 when the save settings are not video settings, and to 60 when the source
     * reports no rate; an export rate of 30 gives 30.0.
     */
    private val frameRate: Double
        get() {
            val settings = saveSettings as? VideoEditorSaveSettings ?: return 1.0
            val exportFrameRate = settings.exportFrameRate
            // -1 means no export frame rate is set, so the source frame rate is used.
            return if (exportFrameRate != -1) {
                exportFrameRate.toDouble()
            } else {
                loadState.getVideoSource()?.fetchFormatInfo()?.frameRate?.toDouble() ?: 60.0
            }
        }

    /**
     * While exporting, the frame time is shifted into composition time: a clamped trim start of
     * 2_000_000_000 and a frame time of 500_000_000 give 2_500_000_000.
     */
    private val currentPosition get() = if (isSaving) frameTimeNano + trimSettings.getClampedStartTime() else videoState.getPlaybackPosition()

    /**
     * Starts at 1x1 with linear filtering; doOperation resizes it for each request.
     */
    private val resultTextureHolder = SetupInit { BitmapResult(1, 1).also { it.setFilter(GLES20.GL_LINEAR) } }
    private val resultTexture by resultTextureHolder

    private val lock = ReentrantLock(true)

    /**
     * currentIndex picks the current texture, and the other slot is the next one.
     */
    private val videoTexturesHolder = SetupInit { Array(2) { VideoPartTexture() } }
    private val videoTextureBuffer by videoTexturesHolder

    /**
     * Composition times are shifted by the trim start only when no single video part is focused.
     */
    private val trimOffset get() = if (videoState.currentVideoPart == null) trimSettings.getClampedStartTime() else 0L

    /**
     * Makes the ready callbacks in doOperation fire once per texture reset.
     */
    private var prepared = false
    private var currentIndex = 0

    /**
     * lastClip is the clip last given to the current texture; lastTargetClip is the clip last
     * pre-seeked into the next texture, so each target is seeked only once.
     */
    private var lastClip: VideoClip? = null
    private var lastTargetClip: VideoClip? = null
    private var lastRequestedTime = 0L

    /**
     * If the next texture already holds the clip, flipping the index reuses its pre-seeked decoder
     * instead of loading the clip again.
     */
    private fun assignClip(clip: VideoClip) {
        if (currentTexture.clip != clip && nextTexture.clip == clip) {
            setIndex(currentIndex + 1)
        }
        if (currentTexture.clip != clip) {
            currentTexture.clip = clip
        }
    }

    open fun advanceFrame() {
        if (!active) return
        // Uses the index before incrementing, so the first call after a reset computes frame 0;
        // flagAsDirty asks for a new render.
        frameTimeNano = VideoSource.framesDurationInNano(frameIndex++, frameRate)
        flagAsDirty()
    }

    open fun resetFrameCounter() {
        if (!active) return
        frameIndex = 0
        frameTimeNano = 0L
        // Makes the next non-preview pass reassign the clip and seek again.
        seekPending = true
        flagAsDirty()
    }

    fun resetVideoTextures() {
        // Locked so doOperation never reads a half-reset pair; clearing prepared re-arms the ready
        // notifications.
        lock.withLock {
            currentTexture.reset()
            nextTexture.reset()
            prepared = false
        }
    }

    private fun setIndex(index: Int) {
        // "and 1" wraps the index into the two slots: 2 becomes 0 and 1 stays 1.
        currentIndex = if (clips.isEmpty()) -1 else index and 1
    }

    override fun doOperation(requested: RenderRequest): ImageResult? {
        val needFrame = requested.isPreviewMode

        // An empty composition makes the frame and refresh calls no-ops and yields no image.
        if (clips.isEmpty()) {
            active = false
            return null
        }

        lock.withLock {
            // The first available frame notifies video state and load state that the source is
            // ready.
            if (!prepared && currentTexture.isFrameAvailable) {
                prepared = true
                videoState.onVideoReady()
                loadState.notifySourcePreloaded()
            }

            if (needFrame) {
                active = true
                val requestedTime = MathUtils.roundTo(currentPosition, 1000L)

                // A focused part is both shown and targeted; otherwise the shown clip is the part
                // at requestedTime, and the target is the part from getPart with argument 1,
                // falling back to the shown clip.
                var audioClip = videoState.currentVideoPart
                val clip = audioClip ?: videoCompositionSettings
                    .getPart(requestedTime)
                    ?: return null // No part at this position.
                if (audioClip == null) {
                    audioClip = videoCompositionSettings
                        .getPart(requestedTime, 1)
                        ?: clip
                }

                lastRequestedTime = requestedTime

                if (clip != lastClip) {
                    assignClip(clip)
                    lastClip = clip
                }

                // The next texture is seeked no earlier than the target's trimStart.
                if (clip != audioClip && audioClip != lastTargetClip) {
                    if (nextTexture.clip != audioClip) {
                        nextTexture.clip = audioClip
                    }
                    nextTexture.seekTo(
                        audioClip.trimStart.coerceAtLeast(VideoClip.toClipTime(audioClip, trimOffset)),
                        false
                    )
                    lastTargetClip = audioClip
                }

                val currentTimeElapsed = VideoClip.toClipTime(clip, requestedTime)
                // The presentation time is snapped to the frame grid at frameRate.
                videoState.presentationTime = VideoSource.durationSnapToFrame(requestedTime - trimOffset, frameRate)

                currentTexture.seekTo(currentTimeElapsed, false)
                updateVideoState()
            } else {
                val clip =
                    videoCompositionSettings.getPart(
                        currentPosition
                    )
                if (clip == null) {
                    videoState.readyForPreview = false
                } else {
                    active = true
                    // A new clip, or a pending seek, reassigns the current texture.
                    if (clip != lastClip || seekPending) {
                        seekPending = false
                        currentTexture.clip = clip
                        lastClip = clip
                    }
                    val elapsedTime = VideoClip.toClipTime(clip, currentPosition)
                    // Clips that are not video count as ready even without a decoded frame.
                    videoState.readyForPreview = currentTexture.prepareFrame(elapsedTime - 1) || !clip.isVideo
                    videoState.presentationTime = frameTimeNano
                }
            }

            resultTexture.changeSize(requested.width, requested.height)

            // With no frame to show, the result texture is recorded without drawing video;
            // stopRecord runs in finally, so recording ends even if startRecord throws.
            if (needFrame && !currentTexture.isFrameAvailable) {
                resultTexture.apply {
                    try {
                        startRecord(true, 0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        stopRecord()
                    }
                }

            } else {
                // make the render rect of the texture and scale + translate it into the render map space
                val inRect = MultiRect.obtain(requested.region)
                val matrix = PooledMatrix.obtain()
                // A rotation of 90 or 270 swaps the sides, so a 1920x1080 texture is fitted as
                // 1080x1920.
                val swapSide = currentTexture.rotation % 180 != 0

                // calculate the used texture space inside the source size
                val usedImageSpaceInVirtualSpace = MultiRect.fitInto(
                    MultiRect.obtain(),
                    loadState.getSourceSize().width,
                    loadState.getSourceSize().height,
                    if (swapSide) currentTexture.height else currentTexture.width,
                    if (swapSide) currentTexture.width else currentTexture.height,
                    false
                )

                // Scales texture pixels into virtual space: a fitted width of 960 for a texture
                // width of 1920 gives 0.5, so a cropLeft of 20 moves the left edge by 10.
                val alignScalingX = usedImageSpaceInVirtualSpace.width / currentTexture.width
                val alignScalingY = usedImageSpaceInVirtualSpace.height / currentTexture.height

                usedImageSpaceInVirtualSpace.top += (currentTexture.cropTop * alignScalingY)
                usedImageSpaceInVirtualSpace.left += (currentTexture.cropLeft * alignScalingX)
                usedImageSpaceInVirtualSpace.right -= (currentTexture.cropRight * alignScalingX)
                usedImageSpaceInVirtualSpace.bottom -= (currentTexture.cropBottom * alignScalingY)


                // Maps the image rect onto the used image space, then maps the requested region
                // through it. This gives the part of the texture to draw.
                matrix.setRectToRect(RectF(editorShowState.imageRect), usedImageSpaceInVirtualSpace, Matrix.ScaleToFit.CENTER)
                // Pooled objects go back to the pool once used. They must not be touched after
                // recycle.
                usedImageSpaceInVirtualSpace.recycle()
                matrix.mapRect(inRect)
                matrix.recycle()


                // Areas not covered by the texture are filled with black.
                resultTexture.drawTexture(
                    currentTexture,
                    inRect,
                    backgroundColor = Color.BLACK
                )

                inRect.recycle()
            }

            // Asks for another render so playback keeps advancing.
            flagAsDirty()

            // A width or height of 1 means the texture was never sized for a request, so null is
            // returned instead.
            return resultTexture.takeIf { it.height > 1 && it.width > 1 }
        }
    }

    override fun getEstimatedMemoryConsumptionFactor(): Float {
        return 1.0f
    }

    /**
     * Resumes the export counter from the shown presentation time, and requests a seek so audio
     * can start.
     */
    override fun glSetup(): Boolean {
        val wasNewCreated = super.glSetup()
        frameTimeNano = videoState.presentationTime
        frameIndex = VideoSource.durationInNanoToFrame(frameTimeNano, frameRate)

        videoState.readyForPreview = true
        updateAudioState(needSeek = true)
        return wasNewCreated
    }


    override fun onOperatorReleased() {
        // Nothing is released while needSetup is true; otherwise the decoders are freed and the GL
        // side is kept.
        if (needSetup) return

        audioPlayerHolder.destroy()
        currentTexture.releaseDecoder()
        nextTexture.releaseDecoder()
    }

    /**
     * Frees the GL side of both textures, and marks a seek so the next pass reassigns the clip.
     */
    override fun onRelease() {
        super.onRelease()
        audioPlayerHolder.destroy()
        currentTexture.releaseGlContext()
        nextTexture.releaseGlContext()

        seekPending = true
    }

    open fun refreshAudio() {
        updateAudioState()
    }

    open fun refreshVideoState() {
        if (active && !isSaving) {
            // Self-assignment reruns the setter, which reapplies the clip's source; the getter
            // yields null when the source already differs, and then the setter changes nothing.
            currentTexture.clip = currentTexture.clip
            updateAudioState()
        }
    }

    open fun restartPlayback() {
        // Seeking back to zero is requested only during interactive playback.
        updateAudioState(needSeek = true)
        if (active && !isSaving) {
            videoState.seekRequestTime = 0
        }
    }

    /**
     * Resets the playback position.
     * Different from [restartPlayback] in a sense that the playback state (pause/play) is kept.
     */
    open fun rewind() {
        if (active) {
            // Unlike resetFrameCounter, this clears seekPending and keeps the frame counter.
            seekPending = false
            videoState.readyForPreview = true
            videoState.presentationTime = 0
            flagAsDirty()
        }
    }

    /**
     * A player is created only when a seek is requested during interactive, unmuted playback with
     * clips, and is destroyed when muted or empty. It then plays when playable, pauses while
     * seeking and stops otherwise, all under the holder's lock.
     */
    private fun updateAudioState(needSeek: Boolean = false) {
        val isMuted = trimSettings.isMuted
        val isEmpty = clips.isEmpty()

        if (needSeek && !isHeadlessRendered && !isSaving && !isMuted && !isEmpty) {
            audioPlayerHolder.initialize()
        } else if (isMuted || isEmpty) {
            audioPlayerHolder.destroy()
        }

        audioPlayerHolder.lock.withLock {
            val player = audioPlayerHolder.valueOrNull
            if (player != null) {
                if (videoState.isPlayable && !videoState.isSeeking && !isSaving) {
                    if (!player.isPlaying) {
                        player.play()
                    }
                } else {
                    if (videoState.isSeeking) {
                        player.pause()
                    } else {
                        player.stop()
                    }
                }
            }
        }
    }

    private fun updateVideoState() {
        // A texture that reports broken is passed to video state together with its clip.
        val clip = currentTexture.clip ?: return
        if (currentTexture.isBroken) {
            videoState.onVideoBroken(clip)
        }
    }

    /**
     * The infix "and" binds looser than "+", so this is (currentIndex + 1) and 1: index 1 gives
     * slot 0.
     */
    private val nextTexture get() = videoTextureBuffer[currentIndex + 1 and 1]

    private val currentTexture get() = videoTextureBuffer[currentIndex]

    /**
     * One slot of the ring; it ties a clip to the source the texture decodes.
     */
    inner class VideoPartTexture : GlVideoTexture() {
        init {
            setFilter(GLES20.GL_LINEAR)
        }

        /**
         * Resets the texture and forgets the assigned clip.
         */
        override fun reset() {
            super.reset()
            clip = null
        }

        /**
         * Current used [VideoClip].
         *
         * If the video source of the texture changed, this returns null.
         * @return The current used clip if not null and its video source is the one of this texture.
         */
        var clip: VideoClip? = null
            get() = field?.takeIf {
                // Hides the clip once the texture's source no longer matches it.
                it.source == videoSource
            }
            set(value) {
                field = value

                // Assigning null keeps the current source and only forgets the clip.
                if (value != null) {
                    videoSource = value.source
                }
            }
    }
}
