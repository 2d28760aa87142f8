package m3

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import uires.UiIcons

/**
 * An option of the text tool's option lists; the text option panel tells its options apart by
 * [id] (2 font, 3 text colour, 4 background colour, 5 alignment, see `TextOptionToolPanel`).
 */
open class TextOptionEntity : Entity {
    constructor(id: Int) : super(id)

    protected constructor(parcel: Parcel) : super(parcel)

    /** The icon of the option, 0 for none. */
    @DrawableRes
    open fun getIcon(): Int = when (id) {
        // Only ids 2 to 4 have an icon. Alignment (5) and every other id get none unless a
        // subclass overrides this.
        2 -> UiIcons.fontIcon
        3 -> UiIcons.textColorIcon
        4 -> UiIcons.textBackgroundColorIcon
        else -> 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextOptionEntity> {
            override fun createFromParcel(source: Parcel) = TextOptionEntity(source)
            override fun newArray(size: Int) = arrayOfNulls<TextOptionEntity>(size)
        }
    }
}
