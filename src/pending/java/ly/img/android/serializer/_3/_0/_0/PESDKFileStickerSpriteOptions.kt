/*
 * Holds the placement and look of one sticker: which asset, its size and position, flips, tint,
 * rotation, alpha and adjustments, plus optional timing, metadata and a background removal flag.
 * identifier, dimensions and position are lateinit and must all be set before equals, hashCode or
 * toString is called, or those throw UninitializedPropertyAccessException.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileStickerSpriteOptions {
  lateinit var identifier: String

  lateinit var dimensions: PESDKFileDimensions

  lateinit var position: PESDKFileVector

  /**
   * Both flips default to false and are always compared and hashed.
   */
  @Required
  var flipVertically: Boolean = false

  @Required
  var flipHorizontally: Boolean = false

  var tintColor: PESDKFileSuperColor? = null

  var tintMode: String? = null

  /**
   * Defaults to 0.0 rather than null, so it always takes part in the hash.
   */
  var rotation: Double = 0.0

  /**
   * Nullable, unlike rotation; null adds 0 to the hash and prints as "null".
   */
  var alpha: Float? = null

  var adjustments: PESDKFileAdjustments? = null

  var startTime: Double? = null

  var endTime: Double? = null

  var metadata: Map<String, String>? = null

  var backgroundRemoval: Boolean = false

  /**
   * Compares the same ten fields that hashCode uses, in the same order. startTime, endTime,
   * metadata and backgroundRemoval take no part, so two options that differ only in those fields
   * count as equal.
   */
  final override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (PESDKFileStickerSpriteOptions::class.java != other?.javaClass) return false

    other as PESDKFileStickerSpriteOptions

    if (this.identifier != other.identifier) return false
    if (this.dimensions != other.dimensions) return false
    if (this.position != other.position) return false
    if (this.flipVertically != other.flipVertically) return false
    if (this.flipHorizontally != other.flipHorizontally) return false
    if (this.tintColor != other.tintColor) return false
    if (this.tintMode != other.tintMode) return false
    if (this.rotation != other.rotation) return false
    if (this.alpha != other.alpha) return false
    if (this.adjustments != other.adjustments) return false

    return true
  }

  final override fun hashCode(): Int {
    var result = this.identifier.hashCode()
    result = 31 * result + this.dimensions.hashCode()
    result = 31 * result + this.position.hashCode()
    result = 31 * result + this.flipVertically.hashCode()
    result = 31 * result + this.flipHorizontally.hashCode()
    result = 31 * result + (this.tintColor?.hashCode() ?: 0)
    result = 31 * result + (this.tintMode?.hashCode() ?: 0)
    result = 31 * result + this.rotation.hashCode()
    result = 31 * result + (this.alpha?.hashCode() ?: 0)
    result = 31 * result + (this.adjustments?.hashCode() ?: 0)
    return result
  }

  final override fun toString(): String {
    return "PESDKFileStickerSpriteOptions(identifier='${this.identifier.toString()}', dimensions=${this.dimensions.toString()}, position=${this.position.toString()}, flipVertically=${this.flipVertically.toString()}, flipHorizontally=${this.flipHorizontally.toString()}, tintColor=${this.tintColor.toString()}, tintMode=${this.tintMode.toString()}, rotation=${this.rotation.toString()}, alpha=${this.alpha.toString()}, adjustments=${this.adjustments.toString()})"
  }
}
