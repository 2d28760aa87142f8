/*
 * Wraps a sprite options object as an operation whose type field is "sprite", with equality over
 * type and options.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileSpriteOperation : PESDKFileOperation() {
  @Required
  override var type: String = "sprite"

  /**
   * Starts as an empty options instance, so hashCode and toString never meet null here.
   */
  @Required
  var options: PESDKFileSpriteOptions = PESDKFileSpriteOptions()

  final override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Exact class match, so another PESDKFileOperation subclass with the same fields is never
    // equal.
    if (PESDKFileSpriteOperation::class.java != other?.javaClass) return false

    other as PESDKFileSpriteOperation

    if (this.type != other.type) return false
    if (this.options != other.options) return false

    return true
  }

  final override fun hashCode(): Int {
    var result = this.type.hashCode()
    result = 31 * result + this.options.hashCode()
    return result
  }

  final override fun toString(): String {
    return "PESDKFileSpriteOperation(type='${this.type.toString()}', options=${this.options.toString()})"
  }
}
