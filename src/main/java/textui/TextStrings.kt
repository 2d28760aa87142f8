package textui

import textresources.R

/**
 * The texts of the text tools.
 */
object TextStrings {
    @JvmField
    val textToolTitle = R.string.pesdk_text_title_text

    @JvmField
    val optionsToolTitle = R.string.pesdk_text_title_options

    /**
     * fontToolTitle and fontTitle point to the same string resource.
     */
    @JvmField
    val fontToolTitle = R.string.pesdk_text_title_font

    /** The title of both text colour tools. */
    @JvmField
    val colorToolTitle = R.string.pesdk_text_title_color

    /** The title of the font option. */
    @JvmField
    val fontTitle = R.string.pesdk_text_title_font
}
