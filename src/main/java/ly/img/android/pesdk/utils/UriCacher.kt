package ly.img.android.pesdk.utils

import android.net.Uri
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Replaces a remote uri by a local copy, made once an editor and kept until its settings list is
 * released.
 */
object UriCacher {
    private val copies = HashMap<String, Uri>()

    @JvmStatic
    fun cacheUri(stateHandler: StateHandler, uri: Uri): Uri {
        // Local uris are returned unchanged. Only http, https and ftp sources are copied.
        if (!UriUtils.isRemoteUri(uri)) return uri
        synchronized(copies) {
            // Keyed by editor id plus uri, so each editor gets its own copy, made once. The
            // download runs under the lock, so other callers wait for it.
            return copies.getOrPut(stateHandler.id + uri) {
                Decoder.getUncachedInputStream(uri).use { TempFileUtils.fromStream(it) }
            }
        }
    }

    /** Deletes the local copies made of [uri]. */
    @JvmStatic
    fun release(uri: Uri) {
        synchronized(copies) {
            // Matches by uri suffix, so the copies made for every editor are released.
            val keys = copies.keys.filter { it.endsWith(uri.toString()) }
            // The key of a temporary file is its copy's last path segment.
            TempFileUtils.releaseKeys(keys.mapNotNull { copies.remove(it)?.lastPathSegment })
        }
    }
}
