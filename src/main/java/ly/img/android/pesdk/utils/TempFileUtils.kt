package ly.img.android.pesdk.utils

import android.content.ContentResolver
import android.net.Uri
import android.util.Base64
import context.AppContext
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Temporary files of the editor, each under a key (its file name). A settings list that is parcelled
 * keeps the keys of the temporary files its settings refer to, and deletes those files when it is
 * released.
 */
object TempFileUtils {
    /**
     * Every key starts with this prefix and ends in a random UUID, so two writes never share a
     * file.
     */
    private const val PREFIX = "imgly_temp_"
    private const val ASSET_PATH = "/android_asset/"
    private val files = ConcurrentHashMap<String, File>()
    /**
     * Volatile, so a set handed over on one thread is seen by toParcelUri running on another.
     */
    @Volatile
    private var collecting: MutableSet<String>? = null

    /** A new temporary file holding the decoded Base64 data. */
    @JvmStatic
    fun fromBase64(base64: String): Uri = write(Base64.decode(base64.substringAfter("base64,"), Base64.DEFAULT).inputStream())

    /** A new temporary file holding the stream's bytes. */
    @JvmStatic
    fun fromStream(input: InputStream): Uri = write(input)

    private fun write(input: InputStream): Uri {
        val key = PREFIX + UUID.randomUUID()
        val file = File(AppContext.context.cacheDir, key)
        // The key is registered only after the copy completes; a copy that throws leaves no key in
        // the map.
        file.outputStream().use { input.copyTo(it) }
        files[key] = file
        return Uri.fromFile(file)
    }

    /**
     * Only file uris whose last segment is a registered key qualify; any other uri gives null and
     * is never collected.
     */
    private fun keyOf(uri: Uri?): String? = uri?.takeIf { it.scheme == ContentResolver.SCHEME_FILE }
        ?.lastPathSegment?.takeIf { files.containsKey(it) }

    /** The uri to read a source from. */
    @JvmStatic
    fun resolveUri(uri: Uri): Uri = uri

    /** The uri written into a parcel; the key of a temporary file is collected, so the file is kept. */
    @JvmStatic
    fun toParcelUri(uri: Uri?): Uri? {
        // Nothing is recorded while no set has been given to collectKeysInto.
        keyOf(uri)?.let { key -> collecting?.add(key) }
        return uri
    }

    @JvmStatic
    fun fromParcelUri(uri: Uri?): Uri? = uri

    /** Files, assets and resources of this device, as opposed to remote sources. */
    @JvmStatic
    fun isLocalResource(uri: Uri) = !UriUtils.isRemoteUri(uri)

    /** The asset path of a file:///android_asset/... uri, or null. */
    @JvmStatic
    fun getAssetPath(uri: Uri): String? = uri.takeIf { it.scheme == ContentResolver.SCHEME_FILE }?.path
        ?.takeIf { it.startsWith(ASSET_PATH) }?.substring(ASSET_PATH.length)

    /** Starts recording the keys of the temporary files referred to into [keys]; null stops it. */
    @JvmStatic
    fun collectKeysInto(keys: MutableSet<String>?) {
        // Only one collector at a time: a new set replaces the previous one.
        collecting = keys
    }

    /** Deletes the temporary files of these keys. */
    @JvmStatic
    fun releaseKeys(keys: Collection<String>) {
        for (key in keys) {
            // Unknown or already released keys are skipped. The entry leaves the map before its
            // file is deleted.
            files.remove(key)?.delete()
        }
    }
}
