package ly.img.android.pesdk.backend.views

import android.graphics.Canvas

/**
 * A layer that draws itself on the Canvas of the editor view, on top of the rendered image.
 */
interface CanvasLayer {
    /**
     * True if the layer has something to draw now.
     */
    fun canDraw(): Boolean

    /**
     * Draws the layer, in view coordinates.
     */
    fun draw(canvas: Canvas)
}
