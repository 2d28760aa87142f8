package uires

import uiresources.R

/**
 * The icons of the text options.
 */
object UiIcons {
    /**
     * Drawable ids of the font and colour options, exposed to Java as static fields.
     */
    @JvmField
    val fontIcon = R.drawable.imgly_icon_font

    @JvmField
    val textColorIcon = R.drawable.imgly_icon_text_color

    @JvmField
    val textBackgroundColorIcon = R.drawable.imgly_icon_text_background_color
}
