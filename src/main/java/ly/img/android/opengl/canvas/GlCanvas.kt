package ly.img.android.opengl.canvas

import android.graphics.Color

/**
 * Stand-in for the editor's GL screen canvas (the GL renderer is not part of this build): the
 * colour the screen is cleared with before a frame.
 */
object GlCanvas {
    class ClearColor {
        /**
         * Volatile, so a colour set on one thread is seen by readers on other threads.
         */
        @Volatile
        var argb: Int = Color.BLACK
            private set

        /**
         * Channels must lie in 0..1. Each is scaled by 255 and truncated, so 0.5 gives 127.
         */
        fun setColor(red: Float, green: Float, blue: Float, alpha: Float) {
            argb = Color.argb((alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
        }
    }

    @JvmField
    val clearColor = ClearColor()
}
