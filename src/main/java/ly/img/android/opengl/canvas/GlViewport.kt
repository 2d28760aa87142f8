package ly.img.android.opengl.canvas

import texture.BitmapResult

/**
 * Stand-in for the GL viewport of a window surface (the editor's GL renderer is not part of this
 * build): the frame buffer drawn into is given the viewport's size while it is enabled.
 */
class GlViewport {
    /**
     * Starts at 1x1, so enabling before set gives a 1x1 buffer, not 0x0.
     */
    private var width = 1
    private var height = 1

    fun set(x: Int, y: Int, width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun enable() {
        // Resizes whatever buffer is current at enable time. With none current, nothing happens.
        BitmapResult.current()?.changeSize(width, height)
    }

    fun disable() {
    }
}
