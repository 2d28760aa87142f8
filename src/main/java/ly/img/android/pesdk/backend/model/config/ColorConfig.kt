package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * A colour of a colour list (see `panelitem.ColorItem`): [useColor] is the ARGB colour an item of
 * the list applies. Configs of the same class with the same colour are equal.
 */
open class ColorConfig : Parcelable {
    private val color: Int

    constructor(color: Int) {
        this.color = color
    }

    protected constructor(parcel: Parcel) {
        color = parcel.readInt()
    }

    /**
     * Subclasses may override what is applied; equality and hashing still use the stored colour.
     */
    open val useColor: Int
        get() = color

    /**
     * The classes must match exactly, so a subclass and a ColorConfig with the same colour are not
     * equal.
     */
    override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as ColorConfig).color == color

    override fun hashCode() = color

    override fun describeContents() = 0

    /**
     * Only the colour is parcelled. This CREATOR always makes a plain ColorConfig, so a subclass
     * needs its own.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(color)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ColorConfig> {
            override fun createFromParcel(source: Parcel) = ColorConfig(source)
            override fun newArray(size: Int) = arrayOfNulls<ColorConfig>(size)
        }
    }
}
