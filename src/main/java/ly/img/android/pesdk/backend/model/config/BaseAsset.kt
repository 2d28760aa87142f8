package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import assets.AssetLoadResult

/**
 * The BaseAsset class holds the base properties for every asset.
 */
abstract class BaseAsset : Parcelable {

  /**
   *  returns the id without a version tag
   */
  val idWithoutVersion: String

  var isTemporary = false
    private set

  @JvmOverloads
  protected fun flagAsTemporary(assetLoadResult: AssetLoadResult? = null) {
    isTemporary = true
  }

  val resolver: AssetLoadResult? = null

  /**
   *  The parent id is an optional properties to easily assign to which parent it belongs, if it is
   *  a sub asset.
   */
  @Suppress("CanBePrimaryConstructorProperty")
  var parentId: String? = null

  /**
   *  The unique identifier of this an asset.
   *  Note: An id must always be unique for one [.getClass].
   *
   * @return the unique id of the asset.
   */
  val id: String
    get() {
      // Copied to a local so the open getter is read once. Example: id "a" with version 1.2.3
      // gives "a-v1_2_3".
      val legacyVersion = legacyVersion
      return if (legacyVersion != null) {
        "$idWithoutVersion-v${legacyVersion.major}_${legacyVersion.minor}_${legacyVersion.patch}"
      } else {
        idWithoutVersion
      }
    }

  /**
   * For legacy purpose it is still support to add a version tag to a sub asset.
   *
   * @return InvalidationVersion or null
   */
  open val legacyVersion: SemVersion?
    get() = null

  /**
   * Constructor setting the id of the asset.
   *
   * @param id The unique identifier of this asset.
   */
  protected constructor(id: String) {
    idWithoutVersion = id
  }

  /**
   * Simple constructor to build from parcelable.
   *
   * @param in The parcel, this should match the structure of [.writeToParcel].
   */
  protected constructor(`in`: Parcel) {
    // The read order must match writeToParcel exactly: parentId, id, temporary flag, resolver.
    parentId = `in`.readString()
    idWithoutVersion = `in`.readString()!!
    isTemporary = `in`.readByte().toInt() == 1
    // The resolver is read only to consume its bytes; the result is discarded and resolver stays
    // null.
    `in`.readParcelable<Parcelable>(AssetLoadResult::class.java.classLoader!!)
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(parentId)
    dest.writeString(idWithoutVersion)
    dest.writeByte((if (isTemporary) 1 else 0).toByte())
    dest.writeParcelable(resolver, flags)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true

    // Exact class match, so subclasses with the same id are not equal.
    if (other == null || javaClass != other.javaClass) return false

    val baseAsset = other as BaseAsset
    // Compares idWithoutVersion, so assets differing only in legacyVersion are equal; hashCode
    // follows the same rule.
    return idWithoutVersion == baseAsset.idWithoutVersion
  }

  override fun hashCode(): Int {
    return idWithoutVersion.hashCode()
  }

  /**
   * Returns the Class object of the backend model this asset is responsible for.
   *
   *
   * This method is usually used to check if a given config holds an asset with a specific ID.
   *
   * @return the Class object of wrapped backend model.
   */
  abstract val configType: Class<*>

}
