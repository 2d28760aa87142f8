package textoption

import textresources.R

/**
 * The ids of the views of the text option panel.
 */
object TextOptionIds {
    /** The quick options above the option list. */
    @JvmField
    val quickOptionList = R.id.imgly_text_quick_option_list
}
