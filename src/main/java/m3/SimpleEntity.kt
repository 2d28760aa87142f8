package m3

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes

/**
 * An option shown as an icon only, such as undo or redo. [isSelectable] tells whether the bar
 * marks it as selected when it is clicked.
 */
open class SimpleEntity : Entity {
    @DrawableRes
    val drawableRes: Int
    val isSelectable: Boolean

    constructor(id: Int, @DrawableRes drawableRes: Int, isSelectable: Boolean) : super(id) {
        this.drawableRes = drawableRes
        this.isSelectable = isSelectable
    }

    /**
     * Reads in the order writeToParcel writes: the Entity part, then drawableRes, then
     * isSelectable. Both sides must change together.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        drawableRes = parcel.readInt()
        isSelectable = parcel.readByte().toInt() != 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(drawableRes)
        // The flag is written as a byte, 1 for true. On reading, any non-zero byte counts as true.
        dest.writeByte(if (isSelectable) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SimpleEntity> {
            override fun createFromParcel(source: Parcel) = SimpleEntity(source)
            override fun newArray(size: Int) = arrayOfNulls<SimpleEntity>(size)
        }
    }
}
