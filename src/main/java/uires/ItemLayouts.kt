package uires

import uiresources.R

/**
 * The layouts of the items of the editor's list views.
 */
object ItemLayouts {
    /** A folder item: icon and title of a category whose items open below it. */
    @JvmField
    val folderItem = R.layout.imgly_list_item_folder

    /** A tool of the main menu: icon and title. */
    @JvmField
    val toolItem = R.layout.imgly_list_item_tool

    /** An option of a quick option bar: its icon. */
    @JvmField
    val optionItem = R.layout.imgly_list_item_option

    /** A colour of a colour list: its swatch. */
    @JvmField
    val colorItem = R.layout.imgly_list_item_color

    /** The colour picked with the pipette: its swatch under the pipette icon. */
    @JvmField
    val colorSizeItem = R.layout.imgly_list_item_color_size
}
