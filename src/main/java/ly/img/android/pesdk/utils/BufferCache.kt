package ly.img.android.pesdk.utils

/** One scratch buffer, kept for the next request of the same size. */
class BufferCache {
    /**
     * Only the last size is kept; a request of another size replaces it.
     */
    private var buffer: ShortArray? = null

    /** A cleared buffer of [size] samples. */
    fun provide(size: Int): ShortArray =
        (buffer?.takeIf { it.size == size } ?: ShortArray(size).also { buffer = it }).also { it.fill(0) }

    fun release() {
        buffer = null
    }
}
