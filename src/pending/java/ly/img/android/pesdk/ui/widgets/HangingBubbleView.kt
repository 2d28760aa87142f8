/*
 * A text view drawn as a filled bubble with a downward thumb, floating above an anchor view. show
 * adds it to the root's android.R.id.content group and records the anchor; positionAt then moves
 * it by translation relative to that anchor, kept within the screen width. When clamping shifts
 * the bubble, the difference becomes the thumb offset and the path is rebuilt so the thumb still
 * points at the requested x.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatTextView
import app.state.events.StateBindable
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ClassArrayLoader
import ly.img.android.pesdk.utils.MathUtils
import resources.R
import kotlin.math.roundToInt

class HangingBubbleView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), StateBindable {

    private var hostGroup: ViewGroup? = null
    private var anchorView: View? = null
    private var offsetThumbX = 0F
    private var thumbX = 0F
    private var thumbY = 0F

    // Bubble stuff
    private var density: Float = 0F
    override var stateHandler: StateHandler
    private val bubblePath = Path()
    private var paint: Paint

    // Location helpers
    private val anchorLocation = intArrayOf(0, 0)
    private val selfLocation = intArrayOf(0, 0)
    private val screenSize = intArrayOf(0, 0)

    /**
     * Read fresh from display metrics on each access and written into the reused screenSize array
     * as width and height in pixels.
     */
    private val screenMaxPos: IntArray
        get() {
            val displayMetrics = context.resources.displayMetrics

            screenSize[0] = displayMetrics.widthPixels
            screenSize[1] = displayMetrics.heightPixels

            return screenSize
        }

    init {
        density = context.resources.displayMetrics.density
        // Edit mode gets a new StateHandler; otherwise one is found through the view's context.
        stateHandler = if (isInEditMode) {
            StateHandler(context)
        } else {
            StateHandler.findInViewContext(context)
        }

        paint = Paint()
        paint.isAntiAlias = true
        paint.color = ClassArrayLoader.getColor(context, paintColorRes, null)

        setWillNotDraw(false)
        // The 15 dp bottom padding is larger than the 10 dp thumb band, keeping text above the
        // thumb.
        setPadding(
            (10 * density).roundToInt(),
            (5 * density).roundToInt(),
            (10 * density).roundToInt(),
            (15 * density).roundToInt()
        )

        setTextColor(ClassArrayLoader.getColor(context, textColorRes, null))
    }


    /**
     * Leaves the previous group before joining the new one; null only removes.
     */
    private fun setHangIn(group: ViewGroup?) {
        hostGroup?.removeView(this)

        hostGroup = group

        hostGroup?.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun setOffsetThumbX(value: Float) {
        // The path is rebuilt and redrawn only when the offset actually changes.
        if (value != offsetThumbX) {
            offsetThumbX = value
            rebuildBubblePath()
            invalidate()
        }
    }

    // Rectangle with a downward thumb at the horizontal center plus the thumb offset.
    @Synchronized
    private fun rebuildBubblePath() {

        val radius = 10 * density
        val thumbWidth = 20 * density
        // With width 200 and density 2, the thumb base is 40 px wide around 100 + offset and the
        // body ends 20 px above the tip; base corners are clamped to 0..width.
        val thumbX = width / 2F + offsetThumbX

        bubblePath.reset()
        bubblePath.moveTo(0F, 0F)
        bubblePath.lineTo(width.toFloat(), 0F)
        bubblePath.lineTo(width.toFloat(), height - radius)
        bubblePath.lineTo(MathUtils.clamp(thumbX + thumbWidth / 2F, 0F, width.toFloat()), height - radius)
        bubblePath.lineTo(thumbX, height.toFloat())
        bubblePath.lineTo(MathUtils.clamp(thumbX - thumbWidth / 2F, 0F, width.toFloat()), height - radius)
        bubblePath.lineTo(0F, height - radius)
        bubblePath.lineTo(0F, 0F)
        bubblePath.close()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(bubblePath, paint)
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        // The path depends on width and height, so every size change rebuilds it.
        rebuildBubblePath()
    }

    companion object {
        /**
         * These colors are read in init, so changing them affects only bubbles created afterwards.
         */
        @JvmField
        @ColorRes
        var textColorRes = R.color.bubble_text
        @JvmField
        @ColorRes
        var paintColorRes = R.color.bubble_background

        fun show(anchorView: View, text: String?): HangingBubbleView {
            val contentViewGroup = anchorView.rootView.findViewById<ViewGroup>(android.R.id.content)
            val contentView = HangingBubbleView(anchorView.context)

            contentView.text = text ?: ""
            contentView.setHangIn(contentViewGroup)
            contentView.anchorView = anchorView

            return contentView
        }
    }

    fun detachFromGroup() {
        setHangIn(null)
        anchorView = null
    }

    // Places the bubble above the given point, relative to the anchor view and kept within the screen width.
    fun positionAt(recommendedX: Float, recommendedY: Float) {

        anchorView?.getLocationOnScreen(anchorLocation)

        getLocationOnScreen(selfLocation)

        // Keeps the bubble's edges between screen x 0 and the screen width: anchor at x 100, width
        // 200, screen 1080 gives 0..880, so a request of -50 becomes 0 with thumb offset -50.
        val constrainedX = MathUtils.clamp(
            recommendedX,
            0F - anchorLocation[0] + width / 2F,
            screenMaxPos[0] - width / 2F - anchorLocation[0]
        )
        thumbX = constrainedX

        thumbY = recommendedY

        setOffsetThumbX(recommendedX - constrainedX)

        // From here is UI

        val startX = x - selfLocation[0] + anchorLocation[0]
        // startX and startY turn the anchor's screen position into this view's translation space.
        val startY = y - selfLocation[1] + anchorLocation[1]


        // Centers the bubble on the clamped x and puts its bottom edge, where the thumb tip is
        // drawn, at recommendedY.
        translationX = constrainedX + startX - width / 2F
        translationY = recommendedY + startY - height
    }
}
