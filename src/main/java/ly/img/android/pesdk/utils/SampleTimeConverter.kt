package ly.img.android.pesdk.utils

/** Converts between sample frame indices of PCM audio and times in nanoseconds. */
object SampleTimeConverter {
    /**
     * Multiplies before dividing to keep precision; at 48000 Hz one sample is 20833 ns.
     */
    @JvmStatic
    fun samplesToNanoseconds(samples: Long, sampleRate: Int): Long = samples * 1_000_000_000L / sampleRate

    /** The time in nanoseconds of sample frame [index]. */
    fun toTime(index: Long, sampleRate: Int): Long = samplesToNanoseconds(index, sampleRate)

    /** The sample frame played at [time] (ns). */
    fun toIndex(time: Long, sampleRate: Int): Long = time * sampleRate / 1_000_000_000L

    /** How long [bytes] of 16-bit PCM with [channels] channels play, in nanoseconds. */
    fun bufferSizeToTime(bytes: Int, sampleRate: Int, channels: Int): Long = toTime(bytes / 2L / channels, sampleRate)
}
