package ly.img.android.pesdk.ui.adapter

import android.os.Parcelable

/**
 * An item of the editor's list views ([ListAdapter]). Items sit in the lists the settings hold, so
 * they are parcelled with those settings.
 */
interface AdapterItem : Parcelable {
    /** The class of the [ListAdapter.DataViewHolder] that shows this item; it is made with its (View) constructor. */
    fun getViewHolderClass(): Class<*>

    /** The layout of the item's view. */
    fun getItemType(): Int

    /** True if a click on the item marks it as the list's selection. */
    fun selectsOnClick(): Boolean = false
}
