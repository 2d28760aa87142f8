package m3

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * An option that is switched on and off, such as play/pause or mute; [checked] is its state.
 */
open class ToggleEntity : Entity {
    @StringRes
    val titleRes: Int
    val imageSource: ImageSource?
    var checked: Boolean
    /**
     * Not parcelled, so a restored option starts enabled whatever it was before.
     */
    private var enabled = true

    @JvmOverloads
    constructor(id: Int, @StringRes titleRes: Int, imageSource: ImageSource?, checked: Boolean = false) : super(id) {
        this.titleRes = titleRes
        this.imageSource = imageSource
        this.checked = checked
    }

    /** False while the option can't be used now, such as undo with nothing to undo. */
    fun isEnabled() = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Reads in the order writeToParcel writes: the Entity part, title, image source (which may be
     * null), then checked as a byte.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        titleRes = parcel.readInt()
        // ImageSource's class loader is passed so the nested parcelable's class can be found.
        imageSource = parcel.readParcelable(ImageSource::class.java.classLoader)
        checked = parcel.readByte().toInt() != 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(titleRes)
        dest.writeParcelable(imageSource, flags)
        dest.writeByte(if (checked) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ToggleEntity> {
            override fun createFromParcel(source: Parcel) = ToggleEntity(source)
            override fun newArray(size: Int) = arrayOfNulls<ToggleEntity>(size)
        }
    }
}
