package filterui

import filterresources.R

/**
 * Strings of the filter tool.
 */
object FilterStrings {
    /** The title bar's title while the filter tool is open. */
    @JvmField
    val toolTitle = R.string.pesdk_filter_title_name
}
