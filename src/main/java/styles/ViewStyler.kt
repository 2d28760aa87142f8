package styles

import android.view.View
import androidx.annotation.StyleRes

/**
 * Applies a style to a view made from a layout.
 */
object ViewStyler {
    /** Puts the attributes of [style] into the theme of the view's context. */
    @JvmStatic
    fun setStyle(view: View, @StyleRes style: Int) {
        // With force true, the style's values replace ones already in the theme, which the whole
        // context shares.
        view.context.theme.applyStyle(style, true)
    }
}
