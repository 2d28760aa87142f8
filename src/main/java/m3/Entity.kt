package m3

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.ui.adapter.AdapterItem
import ly.img.android.pesdk.ui.viewholder.OptionViewHolder
import uires.ItemLayouts

/**
 * An option of a quick option bar. The panel showing the bar tells its options apart by [id].
 */
open class Entity : AdapterItem {
    /**
     * The panel tells options apart by this value. It is parcelled before any subclass field.
     */
    val id: Int

    constructor(id: Int) {
        this.id = id
    }

    /** Reads what [writeToParcel] wrote. */
    protected constructor(parcel: Parcel) {
        id = parcel.readInt()
    }

    override fun getViewHolderClass(): Class<*> = OptionViewHolder::class.java

    override fun getItemType() = ItemLayouts.optionItem

    /**
     * The parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Subclasses call this first and append their own fields after it.
        dest.writeInt(id)
    }

    companion object {
        /**
         * Always builds a plain Entity, so a subclass needs its own CREATOR to come back as
         * itself.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Entity> {
            override fun createFromParcel(source: Parcel) = Entity(source)
            override fun newArray(size: Int) = arrayOfNulls<Entity>(size)
        }
    }
}
