package gles


/**
 * Stand-in for the editor's GL helpers (the GL renderer is not part of this build).
 */
object GlUtils {
    /** Ends reading a frame buffer back. */
    @JvmStatic
    fun finishRead() {
    }
}
