package streams

import android.content.ContentResolver
import android.net.Uri
import context.AppContext
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream

object UriStreams {
    /** A stream that writes the content of [uri] anew: a file, or a content uri of a provider. */
    @JvmStatic
    fun openOutputStream(uri: Uri): OutputStream =
        if (uri.scheme == ContentResolver.SCHEME_FILE || uri.scheme == null) {
            // A uri with no scheme counts as a file path. A null path throws.
            FileOutputStream(uri.path!!)
        } else {
            // Mode "wt" truncates, so no old bytes remain after a shorter write.
            AppContext.context.contentResolver.openOutputStream(uri, "wt") ?: throw FileNotFoundException("No stream for $uri")
        }
}
