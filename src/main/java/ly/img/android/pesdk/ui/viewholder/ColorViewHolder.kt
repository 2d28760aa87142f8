package ly.img.android.pesdk.ui.viewholder

import android.view.View
import ly.img.android.pesdk.ui.adapter.ListAdapter
import panelitem.ColorItem
import uiresources.R

/**
 * The view holder of a colour of a colour list (`uires.ItemLayouts.colorItem`/`colorSizeItem`): a
 * swatch of the colour.
 */
open class ColorViewHolder(view: View) : ListAdapter.DataViewHolder<ColorItem>(view) {
    private val swatch: View = view.requireViewById(R.id.imgly_item_color)

    override fun bindData(data: ColorItem) {
        // The swatch's background takes the colour's useColor value.
        swatch.setBackgroundColor(data.color.useColor)
    }
}
