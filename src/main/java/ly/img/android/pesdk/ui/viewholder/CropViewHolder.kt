/*
 * Binds a crop item to one row of a list. On each bind, the crop aspect registry is looked up
 * again through the StateHandler of the item view's context and passed to the item for its title.
 * The item's image source then decides which of two views shows. The aspect view gets the ratio of
 * the registry asset that has the item's id.
 */
package ly.img.android.pesdk.ui.viewholder

import android.view.View
import android.widget.TextView
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.view.CropAspectView
import ly.img.android.pesdk.ui.widgets.ImageSourceView
import panelitem.CropItem
import uiresources.R

/**
 * The view holder of a crop item (`cropres.CropLayouts.cropItem`): its icon, or a box of its aspect
 * when it has none, and its title.
 */
class CropViewHolder(view: View) : ListAdapter.DataViewHolder<CropItem>(view) {
    private val image: ImageSourceView = view.requireViewById(R.id.imgly_item_image)
    private val aspectView: CropAspectView = view.requireViewById(R.id.imgly_item_crop_aspect)
    private val label: TextView = view.requireViewById(R.id.imgly_item_label)

    override fun bindData(data: CropItem) {
        val registry = StateHandler.findInContext(itemView.context)[AssetConfig::class]
            .getAssetRegistry(CropAspectAsset::class.java)
        label.text = data.getTitle(registry)
        // Both visibilities are set on every bind, so a recycled holder never shows the image and
        // the aspect box together.
        image.visibility = if (data.hasImageSource()) View.VISIBLE else View.GONE
        aspectView.visibility = if (data.hasImageSource()) View.GONE else View.VISIBLE
        if (data.hasImageSource()) {
            image.setImageSource(data.imageSource)
        } else {
            // With no asset of that id, aspectView keeps the aspect it last held.
            data.findAsset(registry)?.let { aspectView.aspect = it.aspect }
        }
    }
}
