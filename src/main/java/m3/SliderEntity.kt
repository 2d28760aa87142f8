/*
 * Adds no fields or behaviour to TextOptionEntity; its own CREATOR lets a parcel restore it as a
 * SliderEntity.
 */
package m3

import android.os.Parcel
import android.os.Parcelable

/** A quick option of the text option panel. */
open class SliderEntity : TextOptionEntity {
    constructor(id: Int) : super(id)

    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SliderEntity> {
            override fun createFromParcel(source: Parcel) = SliderEntity(source)
            override fun newArray(size: Int) = arrayOfNulls<SliderEntity>(size)
        }
    }
}
