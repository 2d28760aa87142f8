package ly.img.android.opengl.egl

/**
 * Stand-in for the editor's EGL thread (the GL renderer is not part of this build): the thread
 * rendering runs on.
 */
class EglThread(runnable: Runnable, name: String) : Thread(runnable, name) {
    /** Work on this thread yields to the UI. */
    @Volatile
    var isLowPriority = false

    init {
        // Set in init because isDaemon can only change before the thread starts.
        isDaemon = true
    }
}
