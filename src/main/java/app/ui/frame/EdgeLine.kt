/*
 * Draws a straight stroked line along the local x axis, its length being the element width and its
 * thickness the element height, and reports touches within a band around it. placeLine turns two
 * end points into position, length and rotation.
 */
package app.ui.frame

import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.res.ResourcesCompat
import context.AppContext
import resources.R
import app.editor.CropOverlayLayer
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.MathUtils
import kotlin.math.abs

class EdgeLine(
        private var color: Int = ResourcesCompat.getColor(AppContext.resources, R.color.imgly_frame_line_color, AppContext.context.theme),
        width: Float = CropOverlayLayer.edgeStrokeScale)
    : EdgeElement() {

    override val defaultColor = color

    override fun draw(canvas: Canvas) {
        paint.color = color
        canvas.drawLine(0f, 0f, getWidth(), 0f, paint)
    }

    public override fun setWidth(width: Float) {
        super.setWidth(width)
    }

    public override fun getWidth(): Float = super.getWidth()

    init {
        getPivotOffset().let {
            it[0] = 0f
            it[1] = 0f
        }
        // The width argument is the stroke thickness in dp; it becomes both the height in px and
        // the stroke width, so the touch band matches the drawn line.
        setHeight(density * width)
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width * density
    }

    override fun distanceTo(vectorPos: TransformedVector): Float {
        val matrix = localMatrix
        val pos = TransformedVector.obtain()
        pos.updateTransformation(matrix)
        pos.setDestinationWithRotation(vectorPos.getSourceX(), vectorPos.getSourceY())

        val touchRadius = TOUCH_RADIUS_IN_DP * density
        // Short lines get their touch range stretched at both ends: at density 1 a 12 px line
        // accepts x from -8 to 20, while a line of 20 px or more accepts only its own span.
        val extension = (touchRadius - getWidth()).coerceAtLeast(0f)
        val touchRangeX = -extension..getWidth() + extension
        // Inside the range the distance is zero within the thickness band and grows past its
        // edges: with height 2 and y 5, |1 - 5| - 1 = 3; outside it, MAX_VALUE means never
        // touched.
        val distance = if (pos.getSourceX() in touchRangeX) {
            (abs(clampedHeight / 2 - pos.getSourceY()) - clampedHeight / 2).coerceAtLeast(0f)
        } else {
            Float.MAX_VALUE
        }

        pos.recycle()
        return distance
    }

    /**
     * Places the line from (x1, y1) to (x2, y2), offset by the given [anchor].
     */
    fun placeLine(x1: Float, y1: Float, x2: Float, y2: Float, anchor: Anchor) {
        setX(x1)
        setY(y1 + when (anchor) {
            Anchor.TOP -> 0f
            Anchor.CENTER -> clampedHeight / 2f
            Anchor.BOTTOM -> clampedHeight
        })
        getPivotOffset()[1] = when (anchor) {
            Anchor.TOP -> 0f
            Anchor.CENTER -> 0.5f
            Anchor.BOTTOM -> 1f
        }
        setWidth(MathUtils.distance(x1, y1, x2, y2))
        setRotation(MathUtils.angle(x1, y1, x2, y2) + 180)
    }

    enum class Anchor {
        TOP,
        CENTER,
        BOTTOM,
    }

}
