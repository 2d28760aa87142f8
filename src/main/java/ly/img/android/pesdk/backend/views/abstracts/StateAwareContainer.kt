package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Base of the editor's view containers that follow the editor's state: while the view is in a
 * window it is registered at the [StateHandler] of its context, so the event table of its class
 * reaches it.
 */
abstract class StateAwareContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BasicContainer(context, attrs, defStyleAttr) {

    /**
     * Looked up on first use, which is the first attach at the latest.
     */
    val stateHandler: StateHandler by lazy { StateHandler.findInViewContext(context) }

    /** Called when the view is attached to its editor, before it is registered for events. */
    protected open fun onAttachStateHandler(handler: StateHandler) {
    }

    /** Called when the view is detached from its editor, after it is unregistered. */
    protected open fun onDetachStateHandler(handler: StateHandler) {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onAttachStateHandler(stateHandler)
        // Registered after onAttachStateHandler, so subclass setup is done before any event
        // arrives.
        stateHandler.register(this)
    }

    override fun onDetachedFromWindow() {
        // Unregistered first, the reverse of attach, so no event reaches the view while it tears
        // down.
        stateHandler.unregister(this)
        onDetachStateHandler(stateHandler)
        super.onDetachedFromWindow()
    }
}
