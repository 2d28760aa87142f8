package s3

import uiresources.R

/**
 * The layouts of the sprite duration tool.
 */
@Suppress("ObjectPropertyName")
object LayoutResources {
    /** The sprite duration panel: trim slider and quick option list. */
    @JvmField
    val pesdk_sprite_duration_panel = R.layout.imgly_panel_tool_sprite_duration
}
