/*
 * Preview view that passes start, pause and resume calls on to the show state. On each size change
 * it reports its screen position and size as stage bounds, then updates zoom.
 */
package ly.img.android.pesdk.backend.views

import android.content.Context
import android.util.AttributeSet

/**
 * The Editor Surface View
 *
 */
class EditorPreview(context: Context, attrs: AttributeSet?) : EditorViewHandle(context, attrs) {

    fun startPreview() {
        showState.markReady()
    }

    fun pausePreview() {
        showState.pausePreview()
    }

    fun resumePreview() {
        showState.resumePreview()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Filled with the view's x and y on screen.
        val location = IntArray(2)
        getLocationOnScreen(location)
        showState.setStageBounds(
            location[0],
            location[1],
            w,
            h
        )
        showState.updateZoom()
    }

}
