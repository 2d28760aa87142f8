package textui

import textresources.R

/**
 * The ids of the views of the text and font panels.
 */
object TextIds {
    /** The text input. */
    @JvmField
    val textInput = R.id.imgly_text_input

    /** The part of the text panel that slides in and out. */
    @JvmField
    val inputPanel = R.id.imgly_text_input_panel

    /** The space below the input, sized to the free part of the window. */
    @JvmField
    val bottomSpace = R.id.imgly_text_bottom_space

    /** The expandable part of the font panel that holds the font previews. */
    @JvmField
    val expandView = R.id.imgly_text_expand_view

    /** The vertical list of font previews. */
    @JvmField
    val fontList = R.id.imgly_text_font_list
}
