/*
 * Draws the current aspect ratio as a filled rectangle with a thin outline inside the padded area.
 * Fill and stroke colors come from styled ColorStateLists read once in init and resolved to plain
 * colors in drawableStateChanged, which onDraw then uses. One lazily created Paint serves both
 * passes, so each pass sets color, style and stroke width before drawing. Setting aspect triggers
 * a redraw.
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
import app.geometry.MultiRect
import kotlin.math.floor
import res.CropViewStyleable

/**
 * A simple View that shows the aspect as a centered box.
 */
class CropAspectView @JvmOverloads constructor(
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
            strokeColorStateList =
                ResourcesCompat.getColorStateList(getResources(), value.resourceId, context.theme)
        }
        if (a.getValue(
                CropViewStyleable.fillColor,
                value
            )
        ) {
            fillColorStateList =
                ResourcesCompat.getColorStateList(getResources(), value.resourceId, context.theme)
        }
        a.recycle()
        // Resolves the state lists to colors once at construction so the first draw already has
        // them.
        drawableStateChanged()
    }

    /**
     * Each color keeps its previous value when its list has no entry for the current state, so it
     * stays 0, which is transparent, until a match. Replacing a state list later only takes effect
     * at the next state change.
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
     * The ratio is passed to obtainFitted against a height of 1.
     */
    var aspect: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * AspectPaintFactory serves as the initializer, so one Paint is built on the first getPaint
     * and kept for the view's lifetime.
     */
    private val paintLazy = lazy(AspectPaintFactory)

    fun getPaint(): Paint {
        return paintLazy.value
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        getPaint().apply {
            color = fillColor
            style = Paint.Style.FILL
            strokeWidth = 0F;
        }.also {
            // Border in pixels, for example 1.0 at density 2. The fill rect is fitted to the
            // content area shrunk by this width and shifted by half of it, floored. With
            // paddingLeft 10 and density 3 the offset is floor(10 + 0.75) = 10.
            val borderWidthPx = density * 0.5F

            val rect = MultiRect
                .obtainFitted(
                    aspect.toDouble(),
                    1.0,
                    width - paddingLeft.toDouble() - paddingRight.toDouble() - borderWidthPx,
                    height - paddingTop.toDouble() - paddingBottom.toDouble() - borderWidthPx
                )
                .apply {
                    offset(
                        floor(paddingLeft + borderWidthPx / 2.0).toFloat(),
                        floor(paddingTop + borderWidthPx / 2.0).toFloat()
                    )
                }

            canvas.drawRect(rect, getPaint())
            // Rects from obtainFitted are recycled once drawn.
            rect.recycle()

            getPaint().apply {
                color = strokeColor
                style = Paint.Style.STROKE;
                strokeWidth = borderWidthPx;
            }.also {

                // The outline rect is fitted to the whole content area, placed at the padding and
                // recycled right after drawing.
                MultiRect
                    .obtainFitted(
                        aspect.toDouble(),
                        1.0,
                        this.width - paddingLeft.toDouble() - paddingRight.toDouble(),
                        this.height - paddingTop.toDouble() - paddingBottom.toDouble()
                    )
                    .apply {
                        offset(
                            paddingLeft.toFloat(),
                            paddingTop.toFloat()
                        )
                    }
                    .also {
                        canvas.drawRect(it, getPaint())
                    }
                    .recycle()
            }
        }
    }
}
