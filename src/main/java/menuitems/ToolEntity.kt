/*
 * A main menu tool item that the list shows with ToolViewHolder and the tool item layout. The
 * parent holds the id, title and image. CREATOR rebuilds an item from a Parcel through the private
 * constructor.
 */
package menuitems

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.viewholder.ToolViewHolder
import uires.ItemLayouts

/**
 * A tool in the main menu: [id] is the id the tool is registered under (see `tools.ToolData`).
 */
class ToolEntity : AbstractIdItem {
    constructor(id: String, @StringRes titleRes: Int, imageSource: ImageSource) : super(id, titleRes, imageSource)

    /**
     * Reading is left wholly to the parent, so this class adds no fields of its own to the parcel.
     */
    private constructor(parcel: Parcel) : super(parcel)

    override fun getViewHolderClass(): Class<*> = ToolViewHolder::class.java

    override fun getItemType() = ItemLayouts.toolItem

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ToolEntity> {
            override fun createFromParcel(source: Parcel) = ToolEntity(source)
            override fun newArray(size: Int) = arrayOfNulls<ToolEntity>(size)
        }
    }
}
