package video.export

import android.media.MediaCodec
import java.nio.ByteBuffer
import texture.BitmapResult

/**
 * Stand-in for an EGL window surface on the input surface of a video [encoder] (the editor's GL
 * renderer is not part of this build, and the codec of the host has no input surface): while it is
 * current, draws go into its frame, a Bitmap like the stand-in renderer's frame buffers, and
 * [swapBuffers] hands the frame's RGBA pixels to the encoder as an input buffer, as many bytes as
 * the buffer holds, at the time set with [setPresentationTime].
 */
internal class EglWindowSurface(private val encoder: MediaCodec) {
    private val frame = BitmapResult()
    private var presentationTimeInNano = 0L

    fun makeCurrent() {
        frame.startRecord(false)
    }

    fun finishRendering() {
        frame.stopRecord()
    }

    fun setPresentationTime(timeInNano: Long) {
        presentationTimeInNano = timeInNano
    }

    fun swapBuffers() {
        // Nothing is queued while the frame has no bitmap.
        val bitmap = frame.bitmap ?: return
        val index = encoder.dequeueInputBuffer(TIMEOUT_US)
        // If no input buffer frees up within TIMEOUT_US, this frame is dropped.
        if (index < 0) return
        val buffer = encoder.getInputBuffer(index)!!
        buffer.clear()
        val pixels = ByteBuffer.allocate(bitmap.byteCount).also { bitmap.copyPixelsToBuffer(it) }
        // Copies at most what the buffer holds, so put never overflows. For example, a 1920x1080
        // ARGB_8888 frame is 8_294_400 bytes.
        buffer.put(pixels.array(), 0, minOf(buffer.remaining(), pixels.capacity()))
        // The size is what was copied. The time goes from nanoseconds to microseconds, so
        // 33_333_333 ns gives 33_333 us.
        encoder.queueInputBuffer(index, 0, buffer.position(), presentationTimeInNano / 1000, 0)
    }

    fun release() {
        frame.stopRecord()
    }

    companion object {
        private const val TIMEOUT_US = 500_000L
    }
}
