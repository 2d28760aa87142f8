/*
 * Ties a text view to the editor's ProgressState. Attaching registers the view with the
 * StateHandler of its context, and detaching unregisters it. In between, state changes set the
 * view's visibility and text.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import resources.R
import kotlin.math.roundToInt

/**
 * Shows, over the editor, that a source is loading or an export is running, with the export's
 * progress; hidden otherwise. Its events come through [ProgressViewCalls].
 */
class ProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Resolved on first use and then reused, so register and unregister reach the same handler.
     */
    private val stateHandler: StateHandler by lazy { StateHandler.findInViewContext(context) }

    fun onProgressStateChanged(state: ProgressState) {
        visibility = if (state.isInProgress) VISIBLE else GONE
        // This plain text replaces any percentage that onExportProgressChanged wrote before.
        setText(if (state.isExporting) R.string.imgly_export_progress else R.string.imgly_loading_progress)
    }

    fun onExportProgressChanged(state: ProgressState) {
        // Progress is read as a fraction: 0.256 becomes 25.6, which rounds to 26, giving "26%".
        text = context.getString(R.string.imgly_export_progress) + " " + (state.progress * 100).roundToInt() + "%"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        stateHandler.register(this)
    }

    override fun onDetachedFromWindow() {
        // Ends the calls begun by register in onAttachedToWindow, so the two must stay paired.
        stateHandler.unregister(this)
        super.onDetachedFromWindow()
    }
}
