/*
 * Maps a tool id to a string resource id for its title and carries both through a Parcel: the base
 * asset's fields first, then the title as an int.
 */
package tools

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.model.config.BaseAsset

/**
 * The title the title bar shows while the tool with this id is open. Titles are registered with
 * `UiState.registerTitle`.
 */
class ToolTitleEntry : BaseAsset {
    @StringRes
    val title: Int

    constructor(id: String, @StringRes title: Int) : super(id) {
        this.title = title
    }

    /**
     * Reads in the same order writeToParcel writes: the base asset's fields through super, then
     * the title. Changing one order without the other makes every later read return the wrong
     * field.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        title = parcel.readInt()
    }

    override val configType: Class<*>
        get() = ToolTitleEntry::class.java

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(title)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ToolTitleEntry> {
            override fun createFromParcel(source: Parcel) = ToolTitleEntry(source)
            override fun newArray(size: Int) = arrayOfNulls<ToolTitleEntry>(size)
        }
    }
}
