/*
 * Holds one asset per id, with every access guarded by the instance lock. It parcels the config
 * type first, then the count, then each asset.
 */
package assets

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.BaseAsset

/**
 * The assets of one type, in the order they were added; an asset with the id of one already held
 * replaces it.
 */
class AssetRegistry<T : BaseAsset>(val configType: Class<*>) : Iterable<T>, Parcelable {
    private val assets = ArrayList<T>()

    @Synchronized
    fun add(asset: BaseAsset) {
        @Suppress("UNCHECKED_CAST")
        asset as T
        // Replacing in place keeps the old position: adding a, then b, then a new a gives [a', b].
        val index = assets.indexOfFirst { it.id == asset.id }
        if (index >= 0) assets[index] = asset else assets.add(asset)
    }

    @Synchronized
    fun remove(asset: BaseAsset) {
        // Removal matches by id, so a different object with the same id is removed as well.
        assets.removeAll { it.id == asset.id }
    }

    @Synchronized
    fun findById(id: String?): T? = assets.firstOrNull { it.id == id }

    @Synchronized
    override fun iterator(): Iterator<T> = ArrayList(assets).iterator()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(configType)
        dest.writeInt(assets.size)
        assets.forEach { dest.writeParcelable(it, flags) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AssetRegistry<*>> {
            override fun createFromParcel(source: Parcel): AssetRegistry<*> {
                val registry = AssetRegistry<BaseAsset>(source.readSerializable() as Class<*>)
                // Assets are re-added in written order. Because the written registry already held
                // unique ids, each add appends.
                repeat(source.readInt()) {
                    registry.add(source.readParcelable<BaseAsset>(BaseAsset::class.java.classLoader)!!)
                }
                return registry
            }

            override fun newArray(size: Int) = arrayOfNulls<AssetRegistry<*>>(size)
        }
    }
}
