package cropres

import uiresources.R

/**
 * The layout of an item of the transform tool's aspect list.
 */
object CropLayouts {
    @JvmField
    val cropItem = R.layout.imgly_list_item_crop
}

/**
 * The titles of the crop items.
 */
object CropStrings {
    @JvmField
    val resetTitle = R.string.imgly_crop_reset_title
}
