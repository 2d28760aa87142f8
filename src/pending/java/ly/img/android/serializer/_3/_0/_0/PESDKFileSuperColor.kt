/*
 * Wraps a required rgba colour and an optional srgba colour, compared by value over both.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.IMGLYJsonColor
import ly.img.android.serializer._3.type.Required

class PESDKFileSuperColor(
  @Required
  var rgba: IMGLYJsonColor = IMGLYJsonColor()
) {
  /**
   * Builds the rgba colour by passing the Int to IMGLYJsonColor, and leaves srgba null.
   */
  constructor(value: Int) : this(IMGLYJsonColor(value))

  /**
   * Can only be set after construction; null adds 0 to the hash.
   */
  var srgba: IMGLYJsonColor? = null

  final override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (PESDKFileSuperColor::class.java != other?.javaClass) return false

    other as PESDKFileSuperColor

    if (this.rgba != other.rgba) return false
    if (this.srgba != other.srgba) return false

    return true
  }

  final override fun hashCode(): Int {
    var result = this.rgba.hashCode()
    result = 31 * result + (this.srgba?.hashCode() ?: 0)
    return result
  }

  final override fun toString(): String {
    return "PESDKFileSuperColor(rgba=${this.rgba.toString()}, srgba=${this.srgba.toString()})"
  }
}
