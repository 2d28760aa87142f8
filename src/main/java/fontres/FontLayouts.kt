package fontres

import textresources.R

/**
 * The layouts of the font items.
 */
object FontLayouts {
    /** A font of the font list: its name in its typeface. */
    @JvmField
    val fontItem = R.layout.imgly_list_item_font

    /** A font of the preview list: the text in that font. */
    @JvmField
    val fontPreviewItem = R.layout.imgly_list_item_font_preview
}
