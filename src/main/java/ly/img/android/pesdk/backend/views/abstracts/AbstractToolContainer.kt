package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import ly.img.android.pesdk.ui.model.state.UiStateMenu

/**
 * Base of the tool container: the view the panels of the tool stack of [UiStateMenu] show their
 * views in. It follows the tool stack while it is in a window.
 */
abstract class AbstractToolContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StateAwareContainer(context, attrs, defStyleAttr) {

    /** Shows the panels of the tool stack of [uiStateMenu]. */
    fun applyToolStack(uiStateMenu: UiStateMenu) {
        // Only forwards; how the stack's panels are laid out in the container is up to the
        // subclass.
        attachToolPanels(uiStateMenu)
    }

    /**
     * Called with the menu state whose tool stack is to be shown.
     */
    protected abstract fun attachToolPanels(uiStateMenu: UiStateMenu)
}
