package ly.img.android.pesdk.ui.panels

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Base of the tool panels that [UiStateMenu][ly.img.android.pesdk.ui.model.state.UiStateMenu] keeps
 * on its tool stack: a panel is made for the editor's [stateHandler] each time its tool is opened
 * (see `tools.ToolData.createPanel`) and is told when its tool is left.
 *
 * The base holds no view and no settings of its own; a panel overrides the members below for what
 * it shows and changes.
 */
abstract class AbstractToolPanel(val stateHandler: StateHandler) {

    /**
     * True if the tool may be left now. When false, leaving is refused, the panel stays on the
     * stack and [onDetachPrevented] is called.
     */
    open fun canDetach(): Boolean = true

    /**
     * The tool of this panel is left and the panel taken off the stack; [revert] is true when the
     * tool is left with cancel.
     */
    open fun detach(revert: Boolean) {
    }

    /** Drops the changes made in this tool; called after [detach] when the tool is left with cancel. */
    open fun revertChanges() {
    }

    /** Called last when the tool is left, after [detach] and [revertChanges]. */
    open fun onDetach() {
    }

    /** Leaving the tool was refused because [canDetach] answered false. */
    open fun onDetachPrevented(revert: Boolean) {
    }

    /** The tool of this panel was chosen again while it is open. */
    open fun refresh() {
    }
}
