package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A slider from [min] to [max] along the view's width (the transform tool's straighten angle): a
 * touch moves the thumb to its x, and the [changeListener] is told each value it gives.
 */
class AdjustSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnValueChangeListener {
        /** [interacting] is true while the touch goes on, false for the value it ends on. */
        fun onValueChange(slider: AdjustSlider, value: Float, interacting: Boolean)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    var changeListener: OnValueChangeListener? = null

    var min = 0f

    var max = 1f

    /** Kept within [min] and [max]; setting it does not tell the listener. */
    var value = 0f
        set(value) {
            // min must not exceed max, or coerceIn throws. Changing min or max does not re-clamp
            // the stored value.
            field = value.coerceIn(min, max)
            invalidate()
        }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any other action, such as CANCEL, is consumed and changes no value.
        val interacting = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> true
            MotionEvent.ACTION_UP -> false
            else -> return true
        }
        // Width 0 would make the division below meaningless.
        if (!isEnabled || width == 0) return false
        // While the finger is down, parents such as scrolling lists cannot take the gesture.
        parent?.requestDisallowInterceptTouchEvent(interacting)
        // For example, with min -45, max 45 and a touch at three quarters of the width, the value
        // is 22.5. Touches past either edge give min or max.
        value = min + (event.x / width).coerceIn(0f, 1f) * (max - min)
        changeListener?.onValueChange(this, value, interacting)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        paint.color = Color.GRAY
        paint.strokeWidth = 2 * density
        canvas.drawLine(0f, y, width.toFloat(), y, paint)
        paint.color = Color.WHITE
        // If max is not above min, the thumb is drawn at the left edge.
        val position = if (max > min) (value - min) / (max - min) else 0f
        canvas.drawCircle(position * width, y, 8 * density, paint)
    }
}
