package metadata

import kotlin.reflect.KMutableProperty0

/** Keeps a value read from a file's metadata in the property that caches it. */
object MetadataFallback {
    /** Stores [value] in [cache] and returns it. */
    @JvmStatic
    fun <T> resolve(value: T, cache: KMutableProperty0<in T>): T {
        // The cache is written before returning, even when value is null.
        cache.set(value)
        return value
    }
}
