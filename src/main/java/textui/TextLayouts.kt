package textui

import textresources.R

/**
 * The layouts of the text and font panels.
 */
object TextLayouts {
    /** The text panel: the text input above a space as high as the free part of the window. */
    @JvmField
    val textPanel = R.layout.imgly_panel_tool_text

    /** The font panel: the font previews above the font list. */
    @JvmField
    val fontOptionPanel = R.layout.imgly_panel_tool_text_font
}
