/*
 * A horizontal RecyclerView that owns its LinearLayoutManager and can bring a ListAdapter item
 * into view smoothly, by a jump, or after the first layout. A request made before any item is laid
 * out is parked in the layout manager's single callback slot and replayed from onLayoutCompleted.
 * Smooth scrolls use a scroller with a fixed short per-call time, optionally one that centers the
 * target. Touches are filtered by a shared timestamp and a single-pointer check, and on Android Q
 * and later the edge gesture strips are excluded.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.pesdk.backend.views.abstracts.AbstractRecyclerView
import ly.img.android.pesdk.ui.adapter.AdapterItem
import ly.img.android.pesdk.ui.adapter.EmptyAdapter
import ly.img.android.pesdk.ui.adapter.ListAdapter
import resources.R
import kotlin.math.min

@Suppress("MemberVisibilityCanBePrivate")
open class HorizontalListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Factor applied to the horizontal fling velocity in fling; at 0.5 a velocityX of 2000 is passed
     * on as 1000, and toInt truncates toward zero.
     */
    protected var velocityMultiplier: Double = 0.5

    // Layout manager ==============================================================================

    val linearLayoutManager: LinearLayoutManager

    /**
     * An EmptyAdapter is installed first so the list never starts with a null adapter; the
     * animated attribute defaults to false when no attributes are given.
     */
    init {
        super.setAdapter(EmptyAdapter())
        val animated = if (attrs != null) {
            context.theme.obtainStyledAttributes(attrs, R.styleable.HorizontalListView, defStyleAttr, 0).run {
                getBoolean(R.styleable.HorizontalListView_animated, false)
            }
        } else {
            false
        }
        // Item prefetch stays on, but initialPrefetchItemCount 0 means no items are prefetched for
        // this list when it is nested inside another RecyclerView.
        linearLayoutManager = LinearLayoutManager(context).apply {
            orientation = RecyclerView.HORIZONTAL
            isItemPrefetchEnabled = true
            initialPrefetchItemCount = 0
        }
        // Every scroll helper below works on linearLayoutManager, so they depend on it being the
        // installed layout manager.
        super.setLayoutManager(linearLayoutManager)
        setAnimated(animated)
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        super.setAdapter(adapter)
    }

    @Suppress("unused")
    open fun setAdapter(adapter: ListAdapter?) {
        super.setAdapter(adapter)
    }

    final override fun setLayoutManager(layout: RecyclerView.LayoutManager?) {
        super.setLayoutManager(layout)
    }

    /**
     * Events whose eventTime equals the shared lastEventTime, and events with more than one
     * pointer, return false without reaching RecyclerView.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = if (lastEventTime == event.eventTime) {
        false
    } else if (1 == event.pointerCount) {
        super.onTouchEvent(event)
    } else {
        false
    }

    // Horizontal fling velocity is scaled by the velocity multiplier.
    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        return super.fling((velocityX * velocityMultiplier).toInt(), velocityY)
    }

    override fun smoothScrollToPosition(position: Int) {
        startScrollToPosition(position, false)
    }

    /**
     * Scroll to the position of the [entity] with the given [offset].
     *
     * @param entity the item to scroll to
     * @param offset the offset passed to the layout manager
     */
    open fun scrollItemToPositionWithOffset(entity: AdapterItem, offset: Int) {
        // Does nothing unless the adapter is a ListAdapter; the index from indexOf is passed
        // unchanged to the layout manager.
        adapter?.let {
            if (it is ListAdapter) {
                val index = it.indexOf(entity)
                linearLayoutManager.scrollToPositionWithOffset(index, offset)
            }
        }
    }

    /**
     * Scroll the [entity] into the visible range.
     *
     * If the layout is not ready yet, the scroll is repeated after the next completed layout.
     */
    open fun scrollItemToVisibleArea(
        entity: AdapterItem,
        immediately: Boolean = false,
        smooth: Boolean = true
    ) {
        adapter?.let {
            if (it is ListAdapter) {
                // When no item is laid out yet, the request is deferred and retried after the next
                // completed layout.
                if (linearLayoutManager.findFirstVisibleItemPosition() >= 0) {
                    val index = it.indexOf(entity)
                    // Later branches target min(index + 1, itemCount - 1): index 3 of 10 items
                    // gives 4, the last index 9 gives 9; only the immediately branch targets the
                    // entity itself.
                    when {
                        immediately -> {
                            this.smoothScrollToPosition(index)
                        }
                        smooth && childCount > 0 -> {
                            this.smoothScrollToPosition(min(index + 1, it.itemCount - 1))
                        }
                        else -> {
                            val targetIndex = min(index + 1, it.itemCount - 1)
                            val rangeStart = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                            val rangeEnd = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                            // Jumps only when the target lies outside the completely visible range, leaving an
                            // already visible item in place.
                            if (rangeStart > targetIndex || targetIndex > rangeEnd) {
                                linearLayoutManager.scrollToPositionWithOffset(targetIndex, 0)
                            }
                        }
                    }
                } else {
                    // The layout manager holds one callback, so a second deferral before the next
                    // layout replaces the first; the callback reruns this method with the same
                    // arguments, then clears itself.
                    linearLayoutManager.setStateCallback(object : HorizontalListView.LayoutStateListener {
                        override fun onLayoutCompleted(state: RecyclerView.State) {
                            scrollItemToVisibleArea(entity, immediately, smooth)
                            linearLayoutManager.setStateCallback(null)
                        }
                    })
                }
            }
        }
    }

    fun scrollItemToVisibleAreaImmediately(entity: AdapterItem) {
        scrollItemToVisibleArea(entity, immediately = true)
    }

    /**
     * Animation ===================================================================================
     */

    fun applyDefaultAnimator() {
        // Add, move and remove animations run 300 ms; change duration is 0, so item changes are
        // not cross-faded.
        itemAnimator = DefaultItemAnimator().apply {
            val duration = 300L
            addDuration = duration
            changeDuration = 0
            moveDuration = duration
            removeDuration = duration
        }
    }

    /**
     * Set the animation of this list true or false.
     *
     * @param animated is true if this list animates its [RecyclerView.ViewHolder]
     */
    fun setAnimated(animated: Boolean) {
        if (animated) {
            applyDefaultAnimator()
        } else {
            itemAnimator = null
        }
    }


    /**
     * [RecyclerView.SmoothScroller] implementation ================================================
     */

    open fun startScrollToPosition(position: Int, keepCentered: Boolean) {
        // keepCentered picks the scroller; nothing happens when no layout manager is set.
        val scroller = if (keepCentered) {
            CenterSmoothScroller(context)
        } else {
            SpeedSmoothScroller(context)
        }
        scroller.targetPosition = position
        layoutManager?.startSmoothScroll(scroller)
    }

    private open class SpeedSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
        /**
         * Returns 5 ms when dx is below one pixel and 60 ms for any other distance, so this time
         * does not grow with dx.
         */
        override fun calculateTimeForScrolling(dx: Int): Int {
            if (dx < 1) {
                return 5
            }
            return 60
        }
    }

    private class CenterSmoothScroller(context: Context?) : SpeedSmoothScroller(context) {
        /**
         * Ignores snapPreference and returns the shift aligning both centers: a view spanning
         * 100..200 in a box 0..1000 gives 500 - 150 = 350.
         */
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            val viewMiddle = viewStart + (viewEnd - viewStart) / 2
            val boxMiddle = boxStart + (boxEnd - boxStart) / 2
            return boxMiddle - viewMiddle
        }
    }

    /**
     * LayoutManager implementation =================================================================
     */

    inner class LinearLayoutManager(context: Context?) : androidx.recyclerview.widget.LinearLayoutManager(context) {

        private var stateCallback: LayoutStateListener? = null

        fun setStateCallback(callback: LayoutStateListener?) {
            stateCallback = callback
        }

        /**
         * The listener runs after the base class finishes, so positions it queries reflect the new
         * layout.
         */
        override fun onLayoutCompleted(state: RecyclerView.State) {
            super.onLayoutCompleted(state)
            stateCallback?.onLayoutCompleted(state)
        }
    }

    interface LayoutStateListener {
        fun onLayoutCompleted(state: RecyclerView.State)
    }

    override fun onDetachedFromWindow() {
        // Replace the adapter with an empty one before the view is detached.
        super.setAdapter(EmptyAdapter())
        // Once reattached, the list stays empty until a caller sets an adapter again.
        super.onDetachedFromWindow()
    }

    /**
     * System gesture back locker
     */

    private val systemGestureRects = listOf(Rect(), Rect())

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // Two full-height strips as wide as the left and right system gesture insets are excluded,
        // so edge swipes reach the list instead of back navigation; the same two Rects are reused
        // on each layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val systemGestureInsets = rootView.rootWindowInsets.systemGestureInsets
            systemGestureRects[0].set(0, 0, systemGestureInsets.left, height)
            systemGestureRects[1].set(width - systemGestureInsets.right, 0, width, height)
            systemGestureExclusionRects = systemGestureRects
        }
    }

    /**
     * Shared by every HorizontalListView in the process; it starts at -1, and onTouchEvent drops
     * any event carrying this exact eventTime.
     */
    companion object {
        @JvmField
        var lastEventTime: Long = -1
    }
}
