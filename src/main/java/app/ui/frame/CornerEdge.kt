/*
 * Draws one L-shaped corner handle as a stroked path of fixed dp size, turned in quarter steps per
 * corner so its arms point along the two sides that meet there. Its size comes from the shared
 * companion values rather than from setters, and a touch is measured from the point where the two
 * arms meet.
 */
package app.ui.frame

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.core.content.res.ResourcesCompat
import context.AppContext
import resources.R
import app.editor.CropOverlayLayer
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.MathUtils

class CornerEdge(private val corner: Corner) : EdgeElement() {
    /**
     * Reads the paint colour live, so the tint check compares against COLOR as set in init rather
     * than against a colour captured before init ran.
     */
    override val defaultColor: Int
        get() = paint.color
    private val path = Path()

    override val clampedHeight: Float
        get() = HEIGHT_IN_DP * density

    override fun setHeight(height: Float) {
        throw RuntimeException("Set height is not supported, " +
                "change EdgeUIElement.EDGE_HEIGHT_IN_DP instead.")
    }

    override fun getWidth(): Float = LENGTH_IN_DP * density

    override fun setWidth(width: Float) {
        throw RuntimeException("Set width is not supported, " +
                "change EdgeUIElement.EDGE_WIDTH_IN_DP instead.")
    }

    init {
        setTouchable(true)
        paint.color = COLOR
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density * CropOverlayLayer.edgeStrokeScale
        // The path is built once here from the current LENGTH_IN_DP and HEIGHT_IN_DP, so changing
        // those later alters bounds and distances but not the drawn shape of existing instances.
        path.moveTo(0f, clampedHeight)
        path.lineTo(0f, 0f)
        path.lineTo(getWidth(), 0f)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    /**
     * Returns the distance from the local origin, where both arms meet, so nearness to the corner
     * point counts and not nearness to either arm.
     */
    override fun distanceTo(vectorPos: TransformedVector): Float {
        val matrix = localMatrix
        val pos = TransformedVector.obtain()
        pos.updateTransformation(matrix)
        pos.setDestinationWithRotation(vectorPos.getSourceX(), vectorPos.getSourceY())
        val distance = MathUtils.distance(0f, 0f, pos.getSourceX(), pos.getSourceY())
        pos.recycle()
        return distance
    }

    override fun getRotation(): Float {
        return super.getRotation() + when (corner) {
            Corner.TOP_LEFT -> 0
            Corner.TOP_RIGHT -> 90
            Corner.BOTTOM_LEFT -> 270
            Corner.BOTTOM_RIGHT -> 180
        }
    }

    enum class Corner {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
    }

    companion object {
        var LENGTH_IN_DP = 14f
        var HEIGHT_IN_DP = 14f
        var COLOR = ResourcesCompat.getColor(
                AppContext.resources,
                R.color.imgly_frame_edge_color,
                AppContext.context.theme)
    }
}
