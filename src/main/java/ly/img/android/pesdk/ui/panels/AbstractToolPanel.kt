package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import config.ConfigKey
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Base of the tool panels that [UiStateMenu][ly.img.android.pesdk.ui.model.state.UiStateMenu] keeps
 * on its tool stack: a panel is made for the editor's [stateHandler] each time its tool is opened
 * (see `tools.ToolData.createPanel`), shows the view of its [getLayoutResource] in the tool
 * container while it is on the stack, and is told when its tool is left.
 *
 * A panel with [getHistorySettings] keeps its own undo/redo level ([getHistoryLevel]) for those
 * settings while it is open: [saveLocalState] records a step, accepting the tool records the end
 * state one level below, and cancelling rewinds the settings to the state they had when the tool
 * was opened. While its view is shown the panel is registered at the [stateHandler], so the event
 * table of its class reaches it.
 */
abstract class AbstractToolPanel(val stateHandler: StateHandler) {

    /**
     * Fetched on first use, not when the panel is constructed.
     */
    protected val historyState: HistoryState by lazy { stateHandler[HistoryState::class] }

    private var panelView: View? = null

    private var attached = false

    /** The layout of the panel's view. */
    @LayoutRes
    protected abstract fun getLayoutResource(): Int

    /** The settings whose changes this panel records for undo/redo; none by default. */
    protected open fun getHistorySettings(): Array<Class<*>> = arrayOf()

    /** The history level this panel records its steps in. */
    protected open fun getHistoryLevel(): Int = 1

    /** The licence feature the tool of this panel belongs to, if any. */
    open fun feature(): ConfigKey? = null

    /** True while the panel's view is in the tool container. */
    fun isAttached() = attached

    /** True if the accept button is shown while this panel is open. */
    open fun isAcceptable() = true

    /** True if the cancel button is shown while this panel is open. */
    open fun isCancelable() = true

    /**
     * Shows the panel: its view is made, added to [container] and animated in. While attached, the
     * panel gets the events of its event table (see StateHandler.register).
     */
    fun attach(container: ViewGroup) {
        val context = container.context
        // Not added to the container yet, so preAttach runs on the view before it is shown. The
        // layout params come from the container.
        val view = LayoutInflater.from(context).inflate(getLayoutResource(), container, false)
        panelView = view
        preAttach(context, view)
        container.addView(view)
        attached = true
        // Only with history settings. The level below gets these settings where it lacks them, and
        // this panel's level starts empty. For level 1 that is levels 0 and 1, so undo inside the
        // tool stops at the state the tool opened with.
        getHistoryClasses()?.let {
            historyState.addMissingToLevel(getHistoryLevel() - 1, *it)
            historyState.clearLevel(getHistoryLevel())
        }
        onAttached(context, view)
        // Registered after onAttached, so events reach the panel only once its view is set up.
        stateHandler.register(this)
        createShowAnimator(view).start()
    }

    /** Called with the panel's view before it is added to the container. */
    protected open fun preAttach(context: Context?, view: View) {
    }

    /** Called once the panel's view is in the container. */
    protected open fun onAttached(context: Context, panelView: View) {
    }

    /**
     * Called when the panel leaves, before its view is taken away.
     *
     * @return the time in ms the view stays, for its exit animation
     */
    protected open fun onBeforeDetach(panelView: View, revert: Boolean): Int {
        val animator = createExitAnimator(panelView)
        animator.start()
        // The animation's duration is used as the delay before the view is removed.
        return animator.duration.toInt()
    }

    /** Called once the panel's view has been taken out of the container. */
    protected open fun onDetached() {
    }

    protected open fun createShowAnimator(panelView: View): Animator = AnimatorSet().apply {
        playTogether(ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f))
        duration = ANIMATION_DURATION
    }

    protected open fun createExitAnimator(panelView: View): Animator = AnimatorSet().apply {
        playTogether(ObjectAnimator.ofFloat(panelView, "alpha", panelView.alpha, 0f))
        duration = ANIMATION_DURATION
    }

    /**
     * True if the tool may be left now. When false, leaving is refused, the panel stays on the
     * stack and [onDetachPrevented] is called.
     */
    open fun canDetach(): Boolean = true

    /**
     * The tool of this panel is left and the panel taken off the stack; [revert] is true when the
     * tool is left with cancel. Accepting records the end state; the view is animated out and
     * removed.
     */
    open fun detach(revert: Boolean) {
        // The end state is recorded even when the view is already gone.
        if (!revert) {
            saveEndState()
        }
        // Without a view (never attached, or already detached), only the save above happens.
        val view = panelView ?: return
        // Unregistered at once, so no events reach the panel during its exit animation.
        stateHandler.unregister(this)
        panelView = null
        // isAttached is false while the view is still fading out.
        attached = false
        val delay = onBeforeDetach(view, revert)
        // Removed once the exit delay has passed; the view may already have left its parent.
        view.postDelayed({
            (view.parent as? ViewGroup)?.removeView(view)
            onDetached()
        }, delay.toLong())
    }

    /** Drops the changes made in this tool; called after [detach] when the tool is left with cancel. */
    open fun revertChanges() {
        if (getHistoryClasses() != null) {
            // Rewinds this panel's level, so cancelling drops every step recorded in the tool.
            historyState.rewind(getHistoryLevel())
        }
    }

    /** Called last when the tool is left, after [detach] and [revertChanges]. */
    open fun onDetach() {
    }

    /** Leaving the tool was refused because [canDetach] answered false. */
    open fun onDetachPrevented(revert: Boolean?) {
    }

    /** The tool of this panel was chosen again while it is open. */
    open fun refresh() {
    }

    /** The preview's stage ends at screen y [overlapY], above the part of the panel that covers it. */
    protected fun updateStageOverlapping(overlapY: Int) {
        stateHandler[EditorShowState::class].setStageOverlap(overlapY)
    }

    /** Records the current state of the history settings as a step of this panel's level. */
    protected fun saveLocalState() {
        getHistoryClasses()?.let { historyState.saveLevelSettings(getHistoryLevel(), *it) }
    }

    /** Records the current state of the history settings as a step of the level below. */
    protected fun saveEndState() {
        // For level 1 this is level 0, the same level attach fills.
        getHistoryClasses()?.let { historyState.saveLevelSettings(getHistoryLevel() - 1, *it) }
    }

    protected fun undoLocalState() {
        historyState.undo(getHistoryLevel())
    }

    protected fun redoLocalState() {
        historyState.redo(getHistoryLevel())
    }

    @Suppress("UNCHECKED_CAST")
    private fun getHistoryClasses() = getHistorySettings().takeIf { it.isNotEmpty() } as Array<Class<out Settings<*>>>?

    companion object {
        // Used by both the show and the exit animation.
        const val ANIMATION_DURATION = 300L
    }
}
