package filterres

import filterresources.R

/**
 * The layouts of the filter tool's list items.
 */
object FilterLayouts {
    /** A filter preset: its thumbnail and title. */
    @JvmField
    val filterItem = R.layout.imgly_list_item_filter

    /** A preset shown in its open category; it looks like any preset. */
    @JvmField
    val folderSubItem = R.layout.imgly_list_item_filter
}
