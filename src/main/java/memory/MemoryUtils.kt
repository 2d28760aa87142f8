package memory

/**
 * Free heap is maxMemory less what is in use, and in use is totalMemory minus freeMemory.
 */
object MemoryUtils {
    /** The memory the VM may still allocate, in bytes. */
    @JvmStatic
    fun availableMemory(): Long = Runtime.getRuntime().let { it.maxMemory() - (it.totalMemory() - it.freeMemory()) }
}
