/*
 * Keeps an icon, a selectable flag and a colour for a text option. The list reads the icon and the
 * flag through getIcon and selectsOnClick, and all three are parcelled after the superclass
 * fields.
 */
package m3

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes

/**
 * A text option shown as its icon over the colour it stands for; [isSelectable] tells whether the
 * list marks it as selected when it is clicked.
 */
open class ColorEntity : TextOptionEntity {
    @DrawableRes
    private val icon: Int
    private val isSelectable: Boolean
    /**
     * Starts as Color.TRANSPARENT, which is 0, until setColor is called.
     */
    private var color = Color.TRANSPARENT

    constructor(id: Int, @DrawableRes icon: Int, isSelectable: Boolean) : super(id) {
        this.icon = icon
        this.isSelectable = isSelectable
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        icon = parcel.readInt()
        // The flag travels as one byte: writeToParcel writes 1 or 0, and any nonzero byte reads
        // back as true.
        isSelectable = parcel.readByte().toInt() != 0
        color = parcel.readInt()
    }

    fun getColor() = color

    fun setColor(color: Int) {
        this.color = color
    }

    override fun getIcon() = icon

    override fun selectsOnClick() = isSelectable

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(icon)
        dest.writeByte(if (isSelectable) 1 else 0)
        dest.writeInt(color)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ColorEntity> {
            override fun createFromParcel(source: Parcel) = ColorEntity(source)
            override fun newArray(size: Int) = arrayOfNulls<ColorEntity>(size)
        }
    }
}
