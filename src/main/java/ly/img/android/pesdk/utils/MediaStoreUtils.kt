/*
 * Tells whether a uri points into the MediaStore provider and whether this Android version can
 * require original media.
 */
package ly.img.android.pesdk.utils

import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

object MediaStoreUtils {
    /**
     * A file uri or one of another provider gives false.
     */
    @JvmStatic
    fun isMediaStoreUri(uri: Uri) = uri.scheme == ContentResolver.SCHEME_CONTENT && uri.authority == MediaStore.AUTHORITY

    /** MediaStore.setRequireOriginal exists from Android Q on. */
    @JvmStatic
    fun canRequireOriginal() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
