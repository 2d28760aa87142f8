package s3

import uiresources.R

/**
 * The ids of the views of the sprite duration panel.
 */
@Suppress("ObjectPropertyName")
object IdResources {
    /**
     * The underscored names stay as they are; the suppress silences Kotlin's naming check.
     */
    @JvmField
    val pesdk_sprite_duration_panel__quickList = R.id.imgly_sprite_duration_quick_list

    @JvmField
    val pesdk_sprite_duration_panel__trim_slider = R.id.imgly_sprite_duration_trim_slider
}
