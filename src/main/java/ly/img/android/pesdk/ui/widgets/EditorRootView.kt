package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.views.abstracts.StateAwareContainer

/**
 * The root view of the editor. While a source loads or an export runs, the editor is busy: its
 * views are dimmed and take no touch. Its events come through [EditorRootProgressCalls].
 */
class EditorRootView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StateAwareContainer(context, attrs, defStyleAttr) {

    private var busy = false

    fun onExportStateChanged(state: ProgressState) = showBusy(state)

    fun onLoadingStateChanged(state: ProgressState) = showBusy(state)

    /** True while the editor takes no input. */
    fun isBusy() = busy

    private fun showBusy(state: ProgressState) {
        // Loading and export share one flag; whichever event came last decides it.
        busy = state.isInProgress
        // Only the first child is dimmed.
        getChildAt(0)?.alpha = if (busy) 0.5f else 1f
    }

    /**
     * While busy, every touch is intercepted and consumed, so no child gets it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = isBusy() || super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent) = isBusy() || super.onTouchEvent(event)
}
