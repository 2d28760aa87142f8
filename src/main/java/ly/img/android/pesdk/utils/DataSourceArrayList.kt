package ly.img.android.pesdk.utils

import android.os.Parcel
import android.os.Parcelable

/**
 * A list the settings hold as a data source of list views. It is parcelled with the settings:
 * its elements are written with [Parcel.writeValue], so they must be values a Parcel can hold
 * (Parcelable, String, boxed numbers...).
 */
open class DataSourceArrayList<T> : ArrayList<T>, Parcelable {

    constructor() : super()
    constructor(c: Collection<T>) : super(c)
    constructor(initialCapacity: Int) : super(initialCapacity)

    /** Reads the elements written by [writeToParcel]. */
    protected constructor(parcel: Parcel) : super(readElements<T>(parcel))

    /** Replaces the elements of this list with those of [list]. */
    open fun setItems(list: MutableList<out T>) {
        clear()
        addAll(list)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(size)
        forEach { dest.writeValue(it) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DataSourceArrayList<*>> {
            override fun createFromParcel(source: Parcel) = DataSourceArrayList<Any?>(source)
            override fun newArray(size: Int) = arrayOfNulls<DataSourceArrayList<*>>(size)
        }

        private fun <T> readElements(parcel: Parcel): List<T> {
            val size = parcel.readInt()
            val list = ArrayList<T>(size)
            repeat(size) {
                @Suppress("UNCHECKED_CAST")
                list.add(parcel.readValue(DataSourceArrayList::class.java.classLoader) as T)
            }
            return list
        }
    }
}
