/*
 * A sprite of type "sticker" whose options may be absent; equality covers the type string and the
 * options.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileStickerSprite : PESDKFileSprite() {
  @Required
  override var type: String = "sticker"

  /**
   * Null until set; a null value adds 0 to the hash and prints as "null" in toString.
   */
  var options: PESDKFileStickerSpriteOptions? = null

  final override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (PESDKFileStickerSprite::class.java != other?.javaClass) return false

    other as PESDKFileStickerSprite

    if (this.type != other.type) return false
    if (this.options != other.options) return false

    return true
  }

  final override fun hashCode(): Int {
    var result = this.type.hashCode()
    result = 31 * result + (this.options?.hashCode() ?: 0)
    return result
  }

  final override fun toString(): String {
    return "PESDKFileStickerSprite(type='${this.type.toString()}', options=${this.options.toString()})"
  }
}
