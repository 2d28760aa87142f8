package streams

import java.io.InputStream
import java.io.OutputStream

object StreamUtils {
    /** Writes all of [input] to [output]. */
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream) {
        // Neither stream is closed here; the caller closes both.
        input.copyTo(output)
    }
}
