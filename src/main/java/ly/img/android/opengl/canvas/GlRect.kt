package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import app.geometry.MultiRect
import app.geometry.PooledMatrix
import texture.BitmapResult

/**
 * Stand-in for a GL quad (the editor's GL renderer is not part of this build): the rectangle of the
 * current frame buffer that an enabled [GlProgram] draws into. Without a shape it covers the whole
 * frame buffer; a shape is given in pixels of the frame buffer, or relative to a container rect that
 * stands for the whole frame buffer.
 */
class GlRect @JvmOverloads constructor(private val drawMode: GlDrawMode = GlDrawMode.FULL_RECT, private val isStatic: Boolean = false) {
    /**
     * A null shape means the whole frame buffer. A null container means the shape is already in
     * buffer pixels.
     */
    private var shape: RectF? = null
    private var container: RectF? = null
    private var program: GlProgram? = null

    fun setShape(shape: MultiRect) = setShape(shape, null, null)

    fun setShape(shape: MultiRect, transformation: PooledMatrix?, container: MultiRect?) {
        val mapped = RectF(shape)
        // mapRect keeps only the bounds of the mapped rect, so a rotation widens the shape to the
        // upright box around it. GlLayerRect keeps the corners instead.
        transformation?.mapRect(mapped)
        this.shape = mapped
        // Copied, so later changes to the caller's rect don't move the quad.
        this.container = container?.let { RectF(it) }
    }

    fun enable(program: GlProgram) {
        this.program = program
        program.use()
    }

    /** Draws with the enabled program into the current frame buffer. */
    fun draw() {
        val program = program ?: return
        val target = BitmapResult.current() ?: return
        val width = target.width.toFloat()
        val height = target.height.toFloat()
        val shape = shape
        val container = container
        // Relative to a container: a shape at x 50..150 in a container spanning 0..200, over a
        // 1000-pixel buffer, lands at 250..750.
        val destination = when {
            shape == null -> RectF(0f, 0f, width, height)
            container == null -> RectF(shape)
            else -> RectF(
                (shape.left - container.left) / container.width() * width,
                (shape.top - container.top) / container.height() * height,
                (shape.right - container.left) / container.width() * width,
                (shape.bottom - container.top) / container.height() * height
            )
        }
        // The whole input image is stretched to fill the destination, without keeping its aspect
        // ratio.
        program.drawStandIn(target.recordCanvas(), program.sourceRect(), destination)
    }

    fun disable() {
        program = null
    }
}
