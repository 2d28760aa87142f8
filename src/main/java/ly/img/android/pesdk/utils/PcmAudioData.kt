package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.audio.NativeAudioDecoder

/**
 * The PCM samples of an audio source, decoded once (at once in the background when [preBuffer]),
 * and read at any sample rate and channel count. A source without audio reads as silence.
 */
class PcmAudioData @JvmOverloads constructor(val audioSource: AudioSource, preBuffer: Boolean = false) {
    /**
     * Volatile so another thread sees the samples filled by the background decode.
     */
    @Volatile
    private var samples: ShortArray? = null
    /**
     * Defaults until decoding reads the real format; a failed decode keeps them.
     */
    private var sampleRate = 44100
    private var channels = 1

    init {
        // The decode holds this object's monitor, so a read on another thread waits for it to
        // finish.
        if (preBuffer) ThreadUtils.execute { decoded() }
    }

    @Synchronized
    private fun decoded(): ShortArray = samples ?: run {
        val chunks = ArrayList<ShortArray>()
        try {
            val decoder = NativeAudioDecoder(audioSource)
            try {
                @Suppress("ControlFlowWithEmptyBody")
                while (decoder.pullNextShortData { _, shorts -> chunks += shorts }) {
                }
                sampleRate = decoder.format.sampleRate
                // At least 1 so the divisions by channels in readData are never by zero.
                channels = decoder.format.channelCount.coerceAtLeast(1)
            } finally {
                decoder.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val all = ShortArray(chunks.sumOf { it.size })
        var offset = 0
        chunks.forEach {
            it.copyInto(all, offset)
            offset += it.size
        }
        all.also { samples = it }
    }

    /** 1 once the samples are decoded, else 0. */
    fun getFillRate(position: Long, time: Long, sampleRate: Int): Float = if (samples != null) 1f else 0f

    /**
     * Fills [buffer] with the frames from [position] on, as [outSampleRate] frames per second of
     * [outChannels] channels; a missing channel repeats the last one there is.
     */
    fun readData(buffer: ShortArray, position: Long, outSampleRate: Int, outChannels: Int) {
        val source = decoded()
        val frames = source.size / channels
        for (frame in 0 until buffer.size / outChannels) {
            // Takes the lower source frame, without interpolation: from 44100 to 48000 Hz, output
            // frame 48000 maps to 44100.
            val sourceFrame = (position + frame) * sampleRate / outSampleRate
            for (channel in 0 until outChannels) {
                buffer[frame * outChannels + channel] = if (sourceFrame in 0 until frames) {
                    // minOf reuses the last source channel when more channels are asked for than
                    // there are.
                    source[(sourceFrame * channels).toInt() + minOf(channel, channels - 1)]
                } else 0
            }
        }
    }

    fun release() {
        samples = null
    }

    companion object {
        @JvmField
        val sampleTimeConverter = SampleTimeConverter

        /** The sample frame at [time] (ns) at [sampleRate]. */
        @JvmStatic
        fun toSamples(time: Long, sampleRate: Int): Long = SampleTimeConverter.toIndex(time, sampleRate)
    }
}
