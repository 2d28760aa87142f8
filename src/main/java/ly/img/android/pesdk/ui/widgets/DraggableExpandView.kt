package ly.img.android.pesdk.ui.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import ly.img.android.pesdk.utils.MathUtils

/**
 * A container that shows its content as far as it is dragged open: collapsed, only a handle strip
 * at its top shows; dragged up, the content shows up to its full height. [collapse] closes it.
 */
class DraggableExpandView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val handleHeight = (24 * resources.displayMetrics.density).toInt()
    private var openFraction = 0f
    private var startFraction = 0f
    private var startY = 0f
    private var animator: ValueAnimator? = null

    init {
        // The top padding keeps the content below the handle strip.
        setPadding(0, handleHeight, 0, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measured with no height limit, so measuredHeight is the full content plus the handle.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        val contentHeight = measuredHeight - handleHeight
        // For example, with 200 px of content and openFraction 0.5, the height is the handle plus
        // 100 px.
        setMeasuredDimension(measuredWidth, handleHeight + (contentHeight * openFraction).toInt())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no child, or a child of zero height, the touch is not consumed.
        val contentHeight = getChildAt(0)?.measuredHeight?.takeIf { it > 0 } ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animator?.cancel()
                startY = event.rawY
                startFraction = openFraction
            }
            // Uses rawY because the view itself resizes while dragged. Moving up opens it: from
            // closed, dragging up 50 px over 200 px of content gives 0.25.
            MotionEvent.ACTION_MOVE -> setOpenFraction(startFraction + (startY - event.rawY) / contentHeight)
        }
        return true
    }

    private fun setOpenFraction(fraction: Float) {
        openFraction = MathUtils.clamp(fraction, 0f, 1f)
        requestLayout()
    }

    /** Closes the view (animated), so only its handle shows. */
    fun collapse() {
        // Any running animation is cancelled first, so two animations never set the fraction at
        // once.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(openFraction, 0f).apply {
            addUpdateListener { setOpenFraction(it.animatedValue as Float) }
            duration = 300
            start()
        }
    }
}
