package ly.img.android.pesdk.ui.viewholder

import android.view.View
import android.widget.TextView
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.ListAdapter
import panelitem.FontItem
import uiresources.R

/**
 * The view holder of a font of the font list (`fontres.FontLayouts.fontItem`): the font's name,
 * written in the font.
 */
open class FontViewHolder(view: View) : ListAdapter.DataViewHolder<FontItem>(view) {
    protected val label: TextView = view.requireViewById(R.id.imgly_item_label)

    override fun bindData(data: FontItem) {
        // The registry is looked up on every bind.
        val fonts = StateHandler.findInViewContext(itemView.context)[AssetConfig::class].getAssetRegistry(FontAsset::class.java)
        // If no asset has this id, the label keeps the typeface it was last given.
        data.findAsset(fonts)?.let { label.typeface = it.getTypeface() }
        // The text is always set, whether or not a font was found.
        label.text = data.title
    }
}
