package layoututils

import android.graphics.Rect
import android.view.View
import app.geometry.RectPool

/**
 * Helpers for placing views against the visible part of their window.
 */
object ViewPlacement {
    /**
     * The visible part of the window of [view] (without the keyboard and system bars), in screen
     * coordinates. The rect comes from [RectPool]: hand it back with [RectPool.recycleRect].
     */
    @JvmStatic
    fun obtainVisibleRect(view: View): Rect = RectPool.obtain().also { view.getWindowVisibleDisplayFrame(it) }

    /** The screen y of the top of [view] where its layout puts it, without its own translation. */
    @JvmStatic
    fun getScreenY(view: View): Float {
        val position = IntArray(2)
        view.getLocationOnScreen(position)
        // Subtracting translationY gives the laid-out position: at screen y 800 with translationY
        // -200, this returns 1000.
        return position[1] - view.translationY
    }
}
