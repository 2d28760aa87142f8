package spriteui

import uiresources.R

/**
 * The texts of the sprite duration tool.
 */
object SpriteDurationStrings {
    /**
     * This is the string resource id of the title, not the text itself.
     */
    @JvmField
    val toolTitle = R.string.pesdk_sprite_duration_title_name
}
