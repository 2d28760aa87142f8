package ly.img.android.pesdk.utils

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import context.AppContext
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigTheme

/**
 * The colour of the colour resource [colorRes] in [theme], or, when none is given, in the editor's
 * theme ([UiConfigTheme.theme] over the app's theme).
 */
fun StateHandler.getColor(colorRes: Int, theme: Resources.Theme?): Int {
    // A fresh theme is built on each call, so applying the editor style never changes the app's
    // own theme.
    val resolved = theme ?: AppContext.context.resources.newTheme().also {
        it.setTo(AppContext.context.theme)
        val editorTheme = getStateModel(UiConfigTheme::class.java).theme
        // With 0, no style is applied and the app's theme is used as it is.
        if (editorTheme != 0) it.applyStyle(editorTheme, true)
    }
    return ResourcesCompat.getColor(AppContext.resources, colorRes, resolved)
}
