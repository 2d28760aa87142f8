package coreui

import uiresources.R

/**
 * The ids the tool panels' layouts give their shared views.
 */
object CoreIds {
    /** The list of the panel's options. */
    @JvmField
    val optionList = R.id.imgly_option_list

    /** The container of the tool panels, in the editor's root layout. */
    @JvmField
    val toolContainer = R.id.imgly_tool_container
}
