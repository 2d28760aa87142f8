package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF
import app.geometry.MultiRect
import app.geometry.PooledMatrix
import texture.BitmapResult

/**
 * Stand-in for the GL quad of a layer (the editor's GL renderer is not part of this build): a
 * rectangle turned by a matrix, placed in the current frame buffer relative to a container rect that
 * stands for the whole frame buffer, and cut off at the crop rect. The enabled [GlProgram] draws its
 * input image onto the quad, the image's top left corner on the rectangle's top left corner.
 */
class GlLayerRect {
    /**
     * Four corners as x,y pairs: top-left, top-right, bottom-right, bottom-left. draw maps the
     * source corners in the same order.
     */
    private val corners = FloatArray(8)
    private var container: RectF? = null
    private var crop: RectF? = null
    private var program: GlProgram? = null

    /** The quad: [shape] mapped by [transformation], in the coordinates of [container]. */
    fun setShape(shape: MultiRect, transformation: PooledMatrix?, container: MultiRect) {
        corners[0] = shape.left
        corners[1] = shape.top
        corners[2] = shape.right
        corners[3] = shape.top
        corners[4] = shape.right
        corners[5] = shape.bottom
        corners[6] = shape.left
        corners[7] = shape.bottom
        // Mapping each corner, not the bounding rect, keeps rotation and skew, so the quad can be
        // any parallelogram.
        transformation?.mapPoints(corners)
        this.container = RectF(container)
    }

    /**
     * The same quad seen from the crop: [shape] mapped by [transformation] lies in [crop]. Nothing
     * is drawn outside [crop].
     */
    fun setCropShape(shape: MultiRect, transformation: PooledMatrix?, crop: MultiRect) {
        // draw reads only the crop, and treats it as lying in container coordinates like the quad.
        this.crop = RectF(crop)
    }

    fun enable(program: GlProgram) {
        this.program = program
        program.use()
    }

    /** Draws with the enabled program into the current frame buffer. */
    fun draw() {
        val program = program ?: return
        val container = container ?: return
        val target = BitmapResult.current() ?: return
        val source = program.sourceRect()
        // An empty image or a zero-sized container would divide by zero or give no mapping, so
        // nothing is drawn.
        if (source.isEmpty || container.width() <= 0f || container.height() <= 0f) return
        // Converts container units to buffer pixels: a 2000-wide container over a 1000-pixel
        // buffer gives sx 0.5.
        val sx = target.width / container.width()
        val sy = target.height / container.height()
        val destination = FloatArray(8) {
            if (it % 2 == 0) (corners[it] - container.left) * sx else (corners[it] - container.top) * sy
        }
        val sourceCorners = floatArrayOf(
            source.left.toFloat(), source.top.toFloat(), source.right.toFloat(), source.top.toFloat(),
            source.right.toFloat(), source.bottom.toFloat(), source.left.toFloat(), source.bottom.toFloat()
        )
        val matrix = Matrix()
        // setPolyToPoly fails for degenerate corners, such as a quad collapsed to a line. Then
        // nothing is drawn.
        if (!matrix.setPolyToPoly(sourceCorners, 0, destination, 0, 4)) return
        val canvas = target.recordCanvas()
        // Saved and restored in finally, so the clip and matrix never carry over to later draws on
        // the same canvas, even if drawing throws.
        canvas.save()
        try {
            crop?.let {
                canvas.clipRect((it.left - container.left) * sx, (it.top - container.top) * sy,
                    (it.right - container.left) * sx, (it.bottom - container.top) * sy)
            }
            // The clip is set before concat, so it stays in buffer pixels and does not turn with
            // the quad.
            canvas.concat(matrix)
            // The program draws the source at its own pixel rect, and the matrix carries it onto
            // the quad.
            program.drawStandIn(canvas, source, RectF(source))
        } finally {
            canvas.restore()
        }
    }

    fun disable() {
        program = null
    }
}
