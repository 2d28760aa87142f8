package ly.img.android.pesdk.ui.viewholder

import android.view.View
import ly.img.android.pesdk.backend.model.config.FontAsset
import panelitem.FontItem

/**
 * The view holder of a font of the preview list (`fontres.FontLayouts.fontPreviewItem`): the text
 * being edited ([FontAsset.previewText]) written in the font.
 */
open class FontPreviewViewHolder(view: View) : FontViewHolder(view) {
    override fun bindData(data: FontItem) {
        // Runs first so the item's typeface is applied; then the name is replaced by the preview
        // text.
        super.bindData(data)
        label.text = FontAsset.previewText
    }
}
