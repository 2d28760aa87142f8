package app.filter

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.BaseAsset

/**
 * A filter the filter tool offers; [NONE] leaves the image as it is. A filter is parcelled as its
 * class (every preset has a constructor without arguments) and id.
 */
open class FilterAsset(id: String) : BaseAsset(id) {

    /**
     * Every filter, preset or not, is registered under FilterAsset's type.
     */
    override val configType: Class<*>
        get() = FilterAsset::class.java

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The class name is written first so that createFromParcel can rebuild a preset subclass.
        dest.writeString(javaClass.name)
        dest.writeString(id)
    }

    companion object {
        @JvmField
        val NONE = FilterAsset("imgly_filter_none")

        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterAsset> {
            override fun createFromParcel(source: Parcel): FilterAsset {
                val type = Class.forName(source.readString()!!)
                val id = source.readString()!!
                return when {
                    // A preset is rebuilt by its constructor without arguments, and the parcelled
                    // id is not passed to it.
                    type != FilterAsset::class.java -> type.getConstructor().newInstance() as FilterAsset
                    // Keeps NONE a single instance, so identity checks against NONE still hold
                    // after unparcelling.
                    id == NONE.id -> NONE
                    else -> FilterAsset(id)
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<FilterAsset>(size)
        }
    }
}
