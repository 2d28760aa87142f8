/*
 * Draws a filled circle with a thin outline at the center of the view. Colors come from styled
 * ColorStateLists resolved in drawableStateChanged. One lazily built Paint is reconfigured for the
 * fill pass and then the stroke pass.
 */
package ly.img.android.pesdk.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.res.ResourcesCompat
import kotlin.math.max
import res.CropViewStyleable

/**
 * A simple View that shows a circular crop mask.
 */
class CropMaskView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : View(context, attr, defStyleAttrs) {

    private val density = resources.displayMetrics.density
    internal var strokeColorStateList: ColorStateList? = null
    private var strokeColor: Int = 0
    internal var fillColorStateList: ColorStateList? = null
    private var fillColor: Int = 0

    init {
        this.setWillNotDraw(false)
        val a = context.theme.obtainStyledAttributes(
            attr,
            CropViewStyleable.attrs,
            defStyleAttrs,
            0
        )
        val value = TypedValue()
        if (a.getValue(CropViewStyleable.strokeColor, value)) {
            strokeColorStateList = ResourcesCompat.getColorStateList(resources, value.resourceId, context.theme)
        }
        if (a.getValue(CropViewStyleable.fillColor, value)) {
            fillColorStateList = ResourcesCompat.getColorStateList(resources, value.resourceId, context.theme)
        }
        a.recycle()
        // Resolves the initial colors so the first draw has them.
        drawableStateChanged()
    }

    /**
     * A color keeps its current value when its state list has no match for the state.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val drawableState: IntArray = getDrawableState()
        val colorList: ColorStateList? = strokeColorStateList
        if (colorList != null) {
            strokeColor = colorList.getColorForState(drawableState, strokeColor)
        }
        val fillList: ColorStateList? = fillColorStateList
        if (fillList != null) {
            fillColor = fillList.getColorForState(drawableState, fillColor)
        }
    }

    companion object

    /**
     * MaskPaintFactory builds the single Paint on first use.
     */
    private val paintLazy = lazy(MaskPaintFactory)

    fun getPaint(): Paint {
        return paintLazy.value
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        getPaint().also {
            it.color = fillColor
            it.style = Paint.Style.FILL
            it.strokeWidth = 0f
        }.also {
            val borderWidthPx = density * 0.5F
            val cx = width / 2f
            val cy = height / 2f
            // The radius comes from the horizontal center only: the largest of left, top and
            // bottom padding is subtracted from half the width, then scaled by 0.65. Example:
            // width 200 and paddings of 10 give (100 - 10) * 0.65 = 58.5.
            val half = (cx - max(paddingLeft, max(paddingTop, paddingBottom)).toFloat()) * 0.65f

            // The fill is inset by one border width from the outline's radius.
            canvas.drawCircle(cx, cy, half - borderWidthPx, getPaint())
            getPaint().also {
                it.color = strokeColor
                it.style = Paint.Style.STROKE;
                it.strokeWidth = borderWidthPx;
            }.also {
               canvas.drawCircle(cx, cy, half, getPaint())
            }
        }
    }
}
