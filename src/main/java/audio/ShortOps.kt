package audio

/** Mixing of 16-bit PCM sample arrays. */
object ShortOps {
    /**
     * Adds [source] to [target], clipped to the 16-bit range. A [level] below 0 turns the source
     * down by that much (-1: only the target), one above 0 the target (1: only the source).
     */
    @JvmStatic
    @JvmOverloads
    fun mix(target: ShortArray, source: ShortArray, level: Float = 0f) {
        // Example: level 0.5 gives target 0.5 and source 1, and level -0.5 gives target 1 and
        // source 0.5.
        val targetVolume = if (level > 0f) 1f - level else 1f
        val sourceVolume = if (level < 0f) 1f + level else 1f
        // Only the shorter length is mixed, and the rest of target stays as it was.
        for (i in 0 until minOf(target.size, source.size)) {
            target[i] = (target[i] * targetVolume + source[i] * sourceVolume)
                .toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }
}
