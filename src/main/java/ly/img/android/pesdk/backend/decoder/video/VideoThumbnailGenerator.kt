package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import ly.img.android.pesdk.backend.decoder.VideoSource
import java.io.Closeable

/**
 * Makes frames of videos as bitmaps; [acquire] one, request thumbnails, then close it.
 */
class VideoThumbnailGenerator private constructor() : Closeable {
    /** A requested frame; [result] is null when it could not be made. */
    class Request(val source: VideoSource, val timeInUs: Long, val result: Bitmap?)

    /** Makes the frame of [source] at [timeInUs] (the nearest key frame when negative), scaled into [width] x [height]. */
    fun requestThumbnail(source: VideoSource, timeInUs: Long, width: Int, height: Int, callback: (Request) -> Unit) {
        /**
         * The callback is always called once; any Exception from opening the retriever to scaling
         * gives a null result instead of being thrown.
         */
        val bitmap = try {
            val retriever = source.createMetadataRetriever()
            try {
                // Negative times are clamped to 0, and OPTION_CLOSEST_SYNC takes the sync frame
                // nearest the time rather than the exact frame.
                val frame = retriever.getFrameAtTime(timeInUs.coerceAtLeast(0), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                // Scales only when both target sides are positive and differ from the frame;
                // otherwise the frame is returned unscaled.
                if (frame != null && width > 0 && height > 0 && (frame.width != width || frame.height != height)) {
                    Bitmap.createScaledBitmap(frame, width, height, true)
                } else {
                    frame
                }
            } finally {
                // Released even when getFrameAtTime throws.
                retriever.release()
            }
        } catch (e: Exception) {
            null
        }
        callback(Request(source, timeInUs, bitmap))
    }

    override fun close() {
    }

    companion object {
        @JvmStatic
        fun acquire() = VideoThumbnailGenerator()
    }
}
