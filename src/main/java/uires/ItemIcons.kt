package uires

import uiresources.R

/**
 * The icons of list items.
 */
object ItemIcons {
    /**
     * A drawable resource id, exposed to Java callers as a static field through JvmField.
     */
    @JvmField
    val cropReset = R.drawable.imgly_icon_crop_reset
}
