package f3

import uiresources.R

/**
 * The icons of the sprite duration tool's quick options.
 */
@Suppress("ObjectPropertyName")
object DrawableResources {
    @JvmField
    val imgly_icon_play_pause_option = R.drawable.imgly_icon_play_pause_option

    @JvmField
    val imgly_icon_undo = R.drawable.imgly_icon_undo

    @JvmField
    val imgly_icon_redo = R.drawable.imgly_icon_redo
}
