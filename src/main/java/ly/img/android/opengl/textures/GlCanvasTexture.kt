package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import texture.BitmapResult

/**
 * Stand-in for a GL texture whose pixels are drawn with an Android Canvas and then uploaded (the
 * editor's GL renderer is not part of this build). [lockCanvas] hands out a canvas on a new Bitmap
 * of the texture's size; [unlockCanvasAndPost] makes that Bitmap the texture, so a texture that is
 * drawn from a worker thread is never seen half drawn.
 */
class GlCanvasTexture : BitmapResult() {
    /**
     * The bitmap handed out by lockCanvas and not yet posted. It is read and written only under
     * the object lock.
     */
    private var drawing: Bitmap? = null

    /**
     * Volatile because hasContent reads it without the lock.
     */
    @Volatile
    private var posted: Bitmap? = null

    /** A canvas on empty pixels of the texture's size, or null if those can't be had. */
    @Synchronized
    fun lockCanvas(): Canvas? {
        val drawing = try {
            // createBitmap throws for a zero size, so an unsized texture still gets a 1x1 canvas.
            // That drawing is then dropped at post, since its size won't match.
            Bitmap.createBitmap(getWidth().coerceAtLeast(1), getHeight().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            return null
        }
        // A second lock before posting replaces the first drawing, and only the latest one is
        // posted.
        this.drawing = drawing
        return Canvas(drawing)
    }

    /** Makes what was drawn on the canvas of [lockCanvas] the content of the texture. */
    @Synchronized
    fun unlockCanvasAndPost() {
        val drawing = drawing ?: return
        this.drawing = null
        // A resize while the canvas was out makes the drawing the wrong size; it is dropped.
        if (drawing.width == getWidth() && drawing.height == getHeight()) {
            // Swapping the reference instead of copying pixels makes the new content appear whole
            // and at once.
            bitmap = drawing
            posted = drawing
        }
    }

    /** True once something was posted and the texture was not resized since. */
    fun hasContent(): Boolean {
        val posted = posted
        // Identity check: once bitmap is replaced by anything else, this is false even though
        // posted is kept.
        return posted != null && posted === bitmap
    }
}
