package textoption

import textresources.R

/**
 * The layouts of the text option panel.
 */
object TextOptionLayouts {
    /** The text option panel: the quick options above the option list. */
    @JvmField
    val panel = R.layout.imgly_panel_tool_text_options
}
