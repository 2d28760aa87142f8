/*
 * Turns a drawable resource into an ImageSource for ToggleEntity and adds no state of its own, so
 * ToggleEntity does all the parcelling.
 */
package m3

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource

/** A quick option shown with an icon, switched on and off like a [ToggleEntity]. */
open class FontEntity : ToggleEntity {
    constructor(id: Int, @StringRes titleRes: Int, @DrawableRes icon: Int) : super(id, titleRes, ImageSource.create(icon))

    /**
     * Reads only what ToggleEntity wrote, since this class writes nothing extra.
     */
    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FontEntity> {
            override fun createFromParcel(source: Parcel) = FontEntity(source)
            override fun newArray(size: Int) = arrayOfNulls<FontEntity>(size)
        }
    }
}
