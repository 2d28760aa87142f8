package ly.img.android.opengl.textures

import android.media.MediaMetadataRetriever
import ly.img.android.pesdk.backend.decoder.VideoSource
import texture.ImageResult

/**
 * Stand-in for the GL texture that a video is decoded into (the editor's GL renderer is not part of
 * this build): it holds the frame of [videoSource] at the time last asked for, read with a
 * MediaMetadataRetriever. While a time has no frame of its own the last frame stays.
 */
open class GlVideoTexture : ImageResult() {
    private var retriever: MediaMetadataRetriever? = null
    /**
     * No time is ever negative after coercion, so this value makes the first prepareFrame always
     * read a frame.
     */
    private var frameTime = Long.MIN_VALUE

    var videoSource: VideoSource? = null
        set(value) {
            // Setting an equal source keeps the decoder and frame. A different source drops both.
            if (field != value) {
                field = value
                reset()
            }
        }

    /** How far the frames are turned when shown, in degrees. */
    val rotation: Int
        get() = videoSource?.fetchFormatInfo()?.rotation ?: 0

    /** The decoder's crop of the frames, in pixels; frames read here are already cropped. */
    val cropTop = 0
    val cropLeft = 0
    val cropRight = 0
    val cropBottom = 0

    /** True if the source gave no frame at all. */
    var isBroken = false
        private set

    val isFrameAvailable: Boolean
        get() = bitmap != null

    fun setFilter(filter: Int) {
    }

    open fun reset() {
        releaseDecoder()
        bitmap = null
        frameTime = Long.MIN_VALUE
        isBroken = false
    }

    /** Shows the frame at [timeInNano] of the source. */
    fun seekTo(timeInNano: Long, exact: Boolean) {
        prepareFrame(timeInNano)
    }

    /** Shows the frame at [timeInNano]; returns true if there is a frame to show. */
    fun prepareFrame(timeInNano: Long): Boolean {
        val source = videoSource ?: return false
        // Negative times read the start of the video. Nanoseconds become the microseconds the
        // retriever takes: 1_500_000 ns is 1500 µs.
        val timeInUs = timeInNano.coerceAtLeast(0) / 1000
        // At the same microsecond as last time, the held frame is reused without decoding.
        if (timeInUs != frameTime) {
            frameTime = timeInUs
            try {
                // The retriever is made once and kept across calls until releaseDecoder or a new
                // source frees it.
                val retriever = retriever ?: source.createMetadataRetriever().also { retriever = it }
                // OPTION_CLOSEST returns the frame nearest the time, not only a sync frame. A null
                // result leaves the previous frame in place.
                retriever.getFrameAtTime(timeInUs, MediaMetadataRetriever.OPTION_CLOSEST)?.let { bitmap = it }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Broken only when no frame has been held at all, since a failed read keeps the old
            // bitmap.
            isBroken = bitmap == null
        }
        return isFrameAvailable
    }

    fun releaseDecoder() {
        retriever?.release()
        retriever = null
    }

    /**
     * Drops the frame but keeps the retriever, so the next prepareFrame decodes again from the
     * open source.
     */
    fun releaseGlContext() {
        bitmap = null
        frameTime = Long.MIN_VALUE
    }
}
