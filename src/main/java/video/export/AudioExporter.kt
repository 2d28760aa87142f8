package video.export

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.BufferInfo
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.PcmAudioData
import media.AudioConfig

/**
 * Encodes the sound of the composition (its clips mixed with the audio overlay) from [startNs] to
 * [endNs] into an audio track of [muxer], in the format of [config].
 */
internal class AudioExporter(
    stateHandler: StateHandler,
    muxer: Muxer,
    private val config: AudioConfig,
    private val startNs: Long,
    private val endNs: Long
) {
    private val pcm = AudioCompositionPCMData(stateHandler)

    /**
     * Built in a field initializer, so this exporter is registered with the muxer as soon as it is
     * made.
     */
    private val encoder = TrackEncoder(
        muxer,
        MediaCodec.createEncoderByType(config.mimeType).apply {
            // Encoder mode with no surface and no crypto; the codec must be configured before
            // start.
            configure(config.format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        },
        startNs, endNs, CompositionPcm()
    )

    fun start() = encoder.start()

    /** Encodes the sound up to [timeInNano] from the start. */
    fun encodeUntil(timeInNano: Long) = encoder.drain(timeInNano)

    /** Encodes the rest of the sound, the last piece flagged as the end of the stream. */
    fun signalEndOfStream() = encoder.drain(Long.MAX_VALUE)

    fun requestStop() = encoder.requestStop()

    /**
     * Offset and flags stay 0; the end-of-stream flag is added by the encoder when a piece reaches
     * its end time.
     */
    private class Info(override var presentationTimeUs: Long, override var size: Int) : BufferInfo {
        override var offset = 0
        override var flags = 0
    }

    /** The mixed PCM of the composition, in pieces of [FRAMES] frames, as a decoder hands out audio. */
    private inner class CompositionPcm : MediaDecoder {
        /**
         * One piece is FRAMES frames of all channels. With 2 channels that is 256 shorts, or 512
         * bytes.
         */
        private val samples = ShortArray(FRAMES * config.channelCount)
        private var position = PcmAudioData.toSamples(startNs, config.sampleRate)
        private var ended = false

        override fun pullNextRawData(data: (BufferInfo, ByteArray) -> Unit): Boolean {
            if (ended) return false
            // Cleared so any part readData leaves unwritten is silence, not the previous piece.
            samples.fill(0)
            val next = pcm.readData(samples, position, config.sampleRate, config.channelCount)
            // 2 bytes per 16-bit sample, in the byte order AudioSource uses for PCM.
            val bytes = ByteBuffer.allocate(samples.size * 2).order(AudioSource.PCM_BYTE_ORDER)
            bytes.asShortBuffer().put(samples)
            // For example, position 48_000 at 48_000 Hz gives 1_000_000 us.
            val info = Info(position * 1_000_000L / config.sampleRate, bytes.capacity())
            // The piece reaching endNs is still handed out; every call after it returns false.
            ended = info.presentationTimeUs * 1000L >= endNs
            position = next
            data(info, bytes.array())
            return true
        }

        override fun createSampleBuffer(): ByteBuffer = ByteBuffer.allocate(samples.size * 2)

        override fun streamingFormat(): MediaFormat = config.format

        override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            val pulled = pullNextRawData { raw, bytes ->
                buffer.clear()
                buffer.put(bytes)
                info.set(0, bytes.size, raw.presentationTimeUs, raw.flags)
            }
            if (!pulled) info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }

        override fun release() = pcm.release()
    }

    companion object {
        /** 128 frames of 16-bit stereo: 512 bytes, which fit the input buffers of any codec. */
        private const val FRAMES = 128
    }
}
