package menuitems

import android.os.Parcel
import android.os.Parcelable
import m3.Entity

/**
 * An empty place in a quick option bar: it keeps the place of an option that is not offered, so
 * the other options keep theirs. Its id (-1) matches no option.
 */
class QuickOption : Entity {
    /**
     * Every empty place gets id -1, so empty places can't be told apart by id.
     */
    constructor() : super(-1)

    private constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<QuickOption> {
            override fun createFromParcel(source: Parcel) = QuickOption(source)
            override fun newArray(size: Int) = arrayOfNulls<QuickOption>(size)
        }
    }
}
