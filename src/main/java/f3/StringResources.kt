package f3

import uiresources.R

/**
 * The texts of the sprite duration tool's quick options.
 */
@Suppress("ObjectPropertyName")
object StringResources {
    @JvmField
    val pesdk_backend_sprite_duration_playPause_button = R.string.pesdk_backend_sprite_duration_playPause_button
}
