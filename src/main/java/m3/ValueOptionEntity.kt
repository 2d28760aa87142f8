/*
 * Gives a text option a fixed integer value that travels with it through a Parcel; the value is
 * written and read after whatever the parent class handles.
 */
package m3

import android.os.Parcel
import android.os.Parcelable

/** A text option that holds a [value]. */
open class ValueOptionEntity : TextOptionEntity {
    val value: Int

    constructor(id: Int, value: Int) : super(id) {
        this.value = value
    }

    /**
     * The value is read after the parent's fields, in the same order writeToParcel writes them;
     * swapping either side would misread the data.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        value = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(value)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ValueOptionEntity> {
            override fun createFromParcel(source: Parcel) = ValueOptionEntity(source)
            override fun newArray(size: Int) = arrayOfNulls<ValueOptionEntity>(size)
        }
    }
}
