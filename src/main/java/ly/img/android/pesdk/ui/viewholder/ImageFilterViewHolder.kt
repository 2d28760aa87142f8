package ly.img.android.pesdk.ui.viewholder

import android.view.View
import android.widget.TextView
import app.filter.FilterAsset
import filters.FilterBase
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.panels.FilterPreviewView
import panelitem.FilterItem
import filterresources.R

/**
 * The view holder of a filter preset (`filterres.FilterLayouts.filterItem`): its title and, as
 * thumbnail, the loaded image's small preview drawn through the preset of the editor's
 * [AssetConfig] with the item's id ("none" shows the preview as it is).
 */
open class ImageFilterViewHolder(view: View) : ListAdapter.DataViewHolder<FilterItem>(view) {
    private val preview: FilterPreviewView = view.requireViewById(R.id.imgly_filter_preview)
    private val label: TextView = view.requireViewById(R.id.imgly_item_label)
    /**
     * Looked up once per holder, on its first bind.
     */
    private val filters by lazy {
        StateHandler.findInViewContext(view.context)[AssetConfig::class].getAssetRegistry(FilterAsset::class.java)
    }

    override fun bindData(data: FilterItem) {
        label.text = data.title
        // An id with no asset, or an asset that is not a FilterBase, gives null, which the doc
        // above calls showing the preview as it is.
        preview.setFilter(filters.findById(data.id) as? FilterBase)
        // The preview is drawn again with the new filter.
        preview.requestRender()
    }
}
