package trim

import trimresources.R

/**
 * The layouts of the video trim tool.
 */
object TrimLayouts {
    /** The trim panel: time labels, play toggle and trim slider. */
    @JvmField
    val panel = R.layout.imgly_panel_tool_trim
}
