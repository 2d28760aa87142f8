package ly.img.android.pesdk.ui.viewholder

import android.view.View
import android.widget.TextView
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.widgets.ImageSourceView
import panelitem.PanelItem
import uiresources.R

/**
 * The view holder of a folder item (a filter category) in a list view; its layout is
 * `uires.ItemLayouts.folderItem`: the folder's image and title.
 */
open class FolderViewHolder(view: View) : ListAdapter.DataViewHolder<PanelItem>(view) {
    private val image: ImageSourceView = view.requireViewById(R.id.imgly_item_image)
    private val label: TextView = view.requireViewById(R.id.imgly_item_label)

    override fun bindData(data: PanelItem) {
        // The folder's image and title are set on every bind.
        image.setImageSource(data.imageSource)
        // The title is set as it stands.
        label.text = data.title
    }
}
