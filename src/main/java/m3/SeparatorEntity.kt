package m3

import android.os.Parcel
import android.os.Parcelable

/** An empty place between groups of options; it does nothing when clicked. */
class SeparatorEntity : Entity {
    /**
     * Holds nothing beyond the id, so its parcel carries only what Entity writes.
     */
    constructor(id: Int) : super(id)

    private constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SeparatorEntity> {
            override fun createFromParcel(source: Parcel) = SeparatorEntity(source)
            override fun newArray(size: Int) = arrayOfNulls<SeparatorEntity>(size)
        }
    }
}
