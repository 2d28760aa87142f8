package ly.img.android.pesdk.utils

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.core.MediaType
import app.media.ExportFormat
import context.AppContext

/**
 * Saves exports into the device's gallery through the MediaStore.
 */
object MediaSaver {
    /**
     * Makes a gallery entry for an export of [format] named [name] in [folder] and hands its uri (null
     * if none could be made) to [receiver]. The entry stays hidden until [publish].
     */
    @JvmStatic
    fun save(activity: Activity, format: ExportFormat, folder: String, name: String, receiver: (Uri?) -> Unit) {
        val isVideo = format.mediaType == MediaType.VIDEO
        val values = ContentValues().apply {
            // The extension is appended here, so [name] comes without it.
            put(MediaStore.MediaColumns.DISPLAY_NAME, name + format.extension)
            put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType)
            // RELATIVE_PATH and IS_PENDING exist from Android Q on; before that neither is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val base = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (folder.isEmpty()) base else "$base/$folder")
                // A pending entry is hidden from other apps until publish clears the flag.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // insert returns null when no entry could be made; the receiver is called on this thread
        // either way.
        receiver(activity.contentResolver.insert(collection, values))
    }

    /** Shows a gallery entry made by [save] once the export was written into it. */
    @JvmStatic
    fun publish(uri: Uri) {
        // Before Q there is no pending state, so there is nothing to clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            AppContext.context.contentResolver.update(uri, values, null, null)
        }
    }
}
