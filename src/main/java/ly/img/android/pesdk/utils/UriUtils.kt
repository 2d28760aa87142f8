package ly.img.android.pesdk.utils

import android.content.res.AssetFileDescriptor
import android.net.Uri
import context.AppContext

object UriUtils {
    /**
     * Decided by scheme alone. Content, file and all other schemes count as local.
     */
    @JvmStatic
    fun isRemoteUri(uri: Uri) = uri.scheme == "http" || uri.scheme == "https" || uri.scheme == "ftp"

    /** file:///android_asset/... */
    @JvmStatic
    fun isAssetUri(uri: Uri?) = uri != null && TempFileUtils.getAssetPath(uri) != null

    /** Gives up what is held for a source uri once it is read, such as a local copy of a remote source. */
    @JvmStatic
    fun release(uri: Uri) = UriCacher.release(uri)

    @JvmStatic
    fun openAssetFileDescriptor(uri: Uri): AssetFileDescriptor? {
        val context = AppContext.context
        val assetPath = TempFileUtils.getAssetPath(uri)
        return if (assetPath != null) {
            // Assets open through the asset manager. Anything else opens read-only through the
            // content resolver.
            context.assets.openFd(assetPath)
        } else {
            context.contentResolver.openAssetFileDescriptor(uri, "r")
        }
    }
}
