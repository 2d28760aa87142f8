package extensions

import android.content.res.AssetFileDescriptor
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Parcel
import ly.img.android.pesdk.utils.LazyValue

fun MediaFormat.getIntOrDefault(key: String, default: Int): Int = if (containsKey(key)) getInteger(key) else default

fun MediaFormat.getLongOrDefault(key: String, default: Long): Long = if (containsKey(key)) getLong(key) else default

fun MediaFormat.getStringOrDefault(key: String, default: String): String = if (containsKey(key)) getString(key) ?: default else default

fun MediaFormat.setIntValue(key: String, value: Int) = setInteger(key, value)

fun MediaFormat.setLongValue(key: String, value: Long) = setLong(key, value)

fun MediaExtractor.setExtractorSource(descriptor: AssetFileDescriptor) =
    descriptor.use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }

fun MediaMetadataRetriever.setRetrieverSource(descriptor: AssetFileDescriptor) =
    descriptor.use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }

/** Writes the value of [lazy] when it has been computed, else only a marker. */
fun Parcel.writeLazyValue(lazy: LazyValue<*>, flags: Int) {
    if (lazy.isInitialized) {
        writeInt(1)
        writeValue(lazy.get())
    } else {
        writeInt(0)
    }
}

/** Reads what [writeLazyValue] wrote into [lazy]. */
fun <T> Parcel.readLazyValue(lazy: LazyValue<T>, classLoader: ClassLoader) {
    if (readInt() == 1) {
        @Suppress("UNCHECKED_CAST")
        lazy.set(readValue(classLoader) as T)
    }
}
