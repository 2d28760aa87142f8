package ly.img.android.pesdk.utils

/**
 * PCM audio that can be read at any sample position, as interleaved 16-bit samples.
 */
interface PcmAudioSource {
    /** How much of the audio from [time] (ns) on is decoded, from 0 to 1, read at [sampleRate]. */
    fun getBufferFillRate(position: Long, time: Long, sampleRate: Int): Float

    /**
     * Fills [buffer] with the audio from sample frame [position] on, at [sampleRate] with
     * [channels] channels.
     *
     * @return the position after the read frames
     */
    fun readData(buffer: ShortArray, position: Long, sampleRate: Int, channels: Int): Long

    /**
     * Called once the source is no longer read.
     */
    fun release()
}
