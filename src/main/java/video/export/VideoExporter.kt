/*
 * Copies the chosen tracks of a video into a new file one sample at a time. The constructor reads
 * the track formats through a throwaway extractor, then gives each kept track its own extractor,
 * seeks it to the sync sample at or before the start and registers it with the muxer. Each time
 * read copies one sample of the first unfinished track, so tracks are written one after another;
 * stop releases the extractors and finishes the file.
 */
package video.export

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.VideoSource
import texture.ImageResult

/**
 * The fast trim of one video: the samples of [videoSource] from [startTime] to [endTime]
 * (nanoseconds) are copied into [outputUri] as they are, without new encoding; the sound is left
 * out when [isUseMuted]. It needs no frames: each read of [getCurrentTimeUs] copies one sample.
 * Without [isFastTrim] it can't work and throws an IllegalStateException.
 */
internal class VideoExporter(
    videoSource: VideoSource,
    outputUri: Uri,
    orientation: Int,
    width: Int,
    height: Int,
    frameRate: Int,
    bitRate: Int,
    mimeType: String,
    private val startTime: Long,
    private val endTime: Long,
    iFrameIntervalInSeconds: Int,
    isFastTrim: Boolean,
    isUseMuted: Boolean,
    isUseOrientationMatrixMetadata: Boolean
) : Composition {
    private class Track(val extractor: MediaExtractor, val format: MediaFormat) : Encoder {
        var index = -1
        var done = false
    }

    private val muxer = Muxer(outputUri, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val tracks: List<Track>
    private val buffer: ByteBuffer
    private val info = MediaCodec.BufferInfo()

    init {
        if (!isFastTrim) throw IllegalStateException("Only a fast trim copies without encoding")
        val probe = videoSource.createExtractor()
        val formats = (0 until probe.trackCount).map { probe.getTrackFormat(it) }
        probe.release()
        // A track without a MIME key maps to an empty string and is dropped.
        tracks = formats.withIndex().filter { (_, format) ->
            val mime = format.getString(MediaFormat.KEY_MIME) ?: ""
            mime.startsWith("video/") || (mime.startsWith("audio/") && !isUseMuted)
        }.map { (trackIndex, format) ->
            val extractor = videoSource.createExtractor()
            extractor.selectTrack(trackIndex)
            // Extractor times are in microseconds and startTime is in nanoseconds, hence the
            // division. The seek may land before the start, so the copy begins on a sync sample.
            extractor.seekTo(startTime / 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            Track(extractor, format).also { muxer.addEncoder(it) }
        }
        if (tracks.isEmpty()) throw IllegalStateException("No track to copy")
        muxer.setOrientation(orientation)
        tracks.forEach { it.index = muxer.addTrack(it.format) }
        // Uses the largest KEY_MAX_INPUT_SIZE of the tracks, but at least 1 MiB: a largest value
        // of 300 000 gives 1 048 576 bytes, and 2 000 000 gives 2 000 000.
        buffer = ByteBuffer.allocate(tracks.maxOf { if (it.format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) it.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0 }.coerceAtLeast(1 shl 20))
    }

    override fun getCurrentTimeUs(): Long {
        val track = tracks.firstOrNull { !it.done } ?: return -1
        buffer.clear()
        val size = track.extractor.readSampleData(buffer, 0)
        val time = track.extractor.sampleTime
        // A negative size means the track has no samples left. A sample past endTime also ends the
        // track and is not written.
        if (size < 0 || time * 1000 > endTime) {
            track.done = true
        } else {
            // Shifts times so the start becomes zero, and clamps samples read from before it to
            // zero. With a start of 2 s, a sample at 2 500 000 µs is written at 500 000 µs.
            info.set(0, size, (time - startTime / 1000).coerceAtLeast(0), track.extractor.sampleFlags)
            muxer.writeSample(track.index, buffer, info)
            track.extractor.advance()
        }
        return time * 1000
    }

    override fun renderFrame(texture: ImageResult, presentationUs: Long) = throw IllegalStateException("A fast trim takes no frames")

    override fun isFinished() = true

    override fun getDuration() = endTime - startTime

    override fun stop() {
        tracks.forEach { it.extractor.release() }
        muxer.finishMuxing()
    }

    override fun resume() {
    }

    override fun pause() {
    }
}
