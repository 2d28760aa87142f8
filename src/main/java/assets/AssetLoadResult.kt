/*
 * Wraps one asset, possibly null, so it can cross a Parcel.
 */
package assets

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.BaseAsset

/**
 * An asset loaded for an id, kept by [ly.img.android.pesdk.backend.model.state.AssetConfig].
 */
class AssetLoadResult(val asset: BaseAsset?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The asset is written as a Parcelable, so its own writeToParcel and CREATOR decide what
        // is stored. A null asset reads back as null.
        dest.writeParcelable(asset, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AssetLoadResult> {
            override fun createFromParcel(source: Parcel) =
                AssetLoadResult(source.readParcelable<BaseAsset>(BaseAsset::class.java.classLoader))

            override fun newArray(size: Int) = arrayOfNulls<AssetLoadResult>(size)
        }
    }
}
