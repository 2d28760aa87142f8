/*
 * Encodes tracks into a temporary file through MediaMuxer and then copies that file to outputUri.
 * Each encoder registers with addEncoder before it adds its track. The muxer starts only when the
 * number of addTrack calls reaches the number of registered encoders. Writers poll isStarted
 * before they write samples. finishMuxing stops and releases the muxer, so no write may follow it.
 */
package video.export

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import streams.UriStreams as UriFiles
import streams.StreamUtils

internal class Muxer(
    private val outputUri: Uri,
    format: Int
) {
    private val mediaMuxer: MediaMuxer
    private var tempFile: File? = null
    /**
     * Only the size of this list is used, and it decides when the muxer starts. With a video
     * encoder and an audio encoder registered, the second addTrack call starts the muxer.
     */
    private val encoders = ArrayList<Encoder>()

    init {
        tempFile = File.createTempFile("imgly_muxer", null)
        mediaMuxer = MediaMuxer(tempFile!!.path, format)
    }
    /**
     * Volatile, so that polling loops on other threads see the change that addTrack makes.
     */
    @Volatile
    var isStarted = false
        private set

    private var addedTracks = 0

    fun addEncoder(encoder: Encoder) {
        encoders.add(encoder)
    }

    fun addTrack(mediaFormat: MediaFormat): Int {
        try {
            val trackIndex = mediaMuxer.addTrack(mediaFormat)
            addedTracks += 1
            if (addedTracks == encoders.size) {
                mediaMuxer.start()
                isStarted = true
            }
            return trackIndex
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
    }

    fun writeSample(trackIndex: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        try {
            mediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo)
        } catch (e: Exception) {
            e.printStackTrace()
            throw IllegalStateException()
        }
    }

    fun finishMuxing() {
        try {
            mediaMuxer.stop()
            mediaMuxer.release()
            // The temporary file is copied to the output only after stop(), so the copy is a
            // finished container.
            val file = tempFile ?: return

            /**
             * 将临时文件的内容复制到 [outputUri], 写入后删除临时文件
             */
            UriFiles.openOutputStream(outputUri).use { outputStream ->
                file.inputStream().use { inputStream -> StreamUtils.copy(inputStream, outputStream) }
            }
            file.delete()
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun setOrientation(orientation: Int) {
        mediaMuxer.setOrientationHint(orientation)
    }

}
