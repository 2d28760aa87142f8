package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import assets.AssetRegistry
import assets.AssetLoadResult
import ly.img.android.pesdk.backend.model.config.BaseAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import kotlin.reflect.KClass

/**
 * Stores all currently used asset configurations.
 */
@Suppress("unused")
open class AssetConfig : ImglySettings {

    /**
     * Pre-filled with the free crop and seven fixed crop ratios, so crop ratio lookups work before
     * any asset is added.
     */
    private val assetMaps: HashMap<Class<*>, AssetRegistry<*>> by Property<HashMap<Class<*>, AssetRegistry<*>>>(
            HashMap<Class<*>, AssetRegistry<*>>().apply {
                put(CropAspectAsset::class.java, AssetRegistry<CropAspectAsset>(CropAspectAsset::class.java).apply {
                    add(CropAspectAsset.FREE_CROP)
                    add(CropAspectAsset("imgly_crop_1_1", 1, 1, false))
                    add(CropAspectAsset("imgly_crop_16_9", 16, 9, false))
                    add(CropAspectAsset("imgly_crop_9_16", 9, 16, false))
                    add(CropAspectAsset("imgly_crop_4_3", 4, 3, false))
                    add(CropAspectAsset("imgly_crop_3_4", 3, 4, false))
                    add(CropAspectAsset("imgly_crop_3_2", 3, 2, false))
                    add(CropAspectAsset("imgly_crop_2_3", 2, 3, false))
                })
            },
            HashMap::class.java,
            RevertStrategy.NONE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    /**
     * Keys are asset ids; values are read back as AssetLoadResult in loadAsset, so anything stored
     * here must have that type.
     */
    private val resolver: HashMap<String, Any> by Property<HashMap<String, Any>>(
            HashMap<String, Any>(),
            HashMap::class.java,
            RevertStrategy.NONE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    @Suppress("MemberVisibilityCanBePrivate")
    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    /**
     * UpdateConfig, that can be used to add or remove one or many [BaseAsset].
     *
     * @param remove If true, this updates removes the asset otherwise it adds it.
     * @param configs All asset configs that should be added or removed from this
     * [AssetConfig].
     */
    fun updateConfigs(remove: Boolean, vararg configs: BaseAsset) {
        // Caches the last registry so that runs of assets of the same type reuse it instead of
        // looking up the map again for each asset.
        var assetRegistry: AssetRegistry<*>? = null

        for (newAsset in configs) {
            val assetType = newAsset.configType
            // A registry is fetched or created only when the type differs from the cached one;
            // passing mixed types in alternating order still works, only with more lookups.
            if (assetRegistry == null || assetType != assetRegistry.configType) {
                assetRegistry = getOrCreateAssetRegistry(assetType)
            }
            // Removing an asset whose type has no registry yet still creates an empty registry for
            // that type.
            assetRegistry?.apply {
                if (remove) {
                    remove(newAsset)
                } else {
                    add(newAsset)
                }
            }
        }
    }

    /**
     * AddAsset() function, that can be used to add one or many [BaseAsset].
     *
     * @param configs All asset configs that should be added.
     */
    fun addConfigs(vararg configs: BaseAsset) = updateConfigs(false, *configs)

    /**
     * Tries to find a [BaseAsset] in this [AssetConfig] with the given ID and type.
     *
     * @param type The type of the asset to find.
     * @param id The id of the asset to find.
     * @return null if no asset can be found or the fond one.
     */
    fun findConfig(type: Class<*>, id: String?) = assetMaps[type]?.findById(id)

    /**
     * Finds a asset of the type [type] in this configuration.
     *
     * @param type Kotlin class of the asset
     * @param id Identifier of the asset
     * @return null if not found, else the asset
     * @see AssetConfig.findConfig
     */
    fun findConfig(type: KClass<*>, id: String?) = findConfig(type.java, id)

    /**
     * This will find every [BaseAsset] that is stored within the given type,
     * creating an empty [AssetRegistry] if there is none yet.
     *
     * @param type The key the [BaseAsset]s are stored to.
     * @return The [AssetRegistry] that will match the given type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : BaseAsset> getAssetRegistry(type: Class<T>): AssetRegistry<T> =
            (assetMaps[type] ?: AssetRegistry<T>(type).also { assetMaps[type] = it }) as AssetRegistry<T>

    /**
     * This will find every [BaseAsset] that is stored within the given type.
     *
     * @param type The key the [BaseAsset]s are stored to.
     * @return The [AssetRegistry] that will match the given type.
     * @see getAssetRegistry
     */
    fun <T : BaseAsset> getAssetRegistryByType(type: KClass<T>): AssetRegistry<T> =
            getAssetRegistry(type.java)

    /**
     * Returns the load result stored for the given id.
     *
     * @param id Identifier of the asset
     * @return [AssetLoadResult] or null if none is stored.
     */
    fun loadAsset(id: String, data: Map<*, *>): AssetLoadResult? =
            resolver[id] as AssetLoadResult?

    /**
     * Tries to find a [BaseAsset] in this [AssetConfig] with the given ID and type.
     *
     * @param type The type of the asset to find.
     * @param id The id of the asset to find.
     * @return the fond asset
     */
    fun requireConfig(type: Class<*>, id: String) = findConfig(type, id)
            ?: throw RuntimeException("No asset found with ID \"$id\" and type \"$type\"")

    /**
     * This method either find a asset Registry with the given class or creates a now one.
     *
     * @param assetType Class of the asset that is stored within the [AssetRegistry]
     * @return the find or created [AssetRegistry]
     */
    private fun getOrCreateAssetRegistry(assetType: Class<*>) =
            assetMaps.getOrPut(assetType) { AssetRegistry<BaseAsset>(assetType) }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any = super.clone()

    override fun describeContents(): Int = 0

    /**
     * Returning false means no custom revert logic for this class; the asset maps are kept as they
     * are.
     */
    override fun hasCustomRevert() = false

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<AssetConfig> {
            // Rebuilds the settings from a parcel through the parcel constructor, which passes it
            // to ImglySettings.
            override fun createFromParcel(source: Parcel) = AssetConfig(source)
            override fun newArray(size: Int) = arrayOfNulls<AssetConfig>(size)
        }
    }
}
