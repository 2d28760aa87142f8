/*
 * Describes a sticker asset by identifier, with an optional name and optional svg and raster data,
 * compared by value over all four fields.
 */
package ly.img.android.serializer._3._0._0

class PESDKFileStickerAsset {
  /**
   * Because this is lateinit, equals, hashCode and toString throw
   * UninitializedPropertyAccessException until it is set.
   */
  lateinit var identifier: String

  var name: String? = null

  var svg: PESDKFileAssetData? = null

  var raster: PESDKFileAssetData? = null

  final override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (PESDKFileStickerAsset::class.java != other?.javaClass) return false

    other as PESDKFileStickerAsset

    if (this.identifier != other.identifier) return false
    if (this.name != other.name) return false
    if (this.svg != other.svg) return false
    if (this.raster != other.raster) return false

    return true
  }

  final override fun hashCode(): Int {
    var result = this.identifier.hashCode()
    // Each null field adds 0, so an asset with only an identifier hashes to 29791 times the
    // identifier hash, in Int arithmetic that may wrap.
    result = 31 * result + (this.name?.hashCode() ?: 0)
    result = 31 * result + (this.svg?.hashCode() ?: 0)
    result = 31 * result + (this.raster?.hashCode() ?: 0)
    return result
  }

  final override fun toString(): String {
    return "PESDKFileStickerAsset(identifier='${this.identifier.toString()}', name=${this.name.toString()}, svg=${this.svg.toString()}, raster=${this.raster.toString()})"
  }
}
