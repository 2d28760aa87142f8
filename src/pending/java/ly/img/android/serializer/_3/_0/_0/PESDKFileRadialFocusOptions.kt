/*
 * Holds the settings of a radial focus as two points plus two radii, with value equality over all
 * four fields. Because start and end are lateinit, equals, hashCode and toString throw
 * UninitializedPropertyAccessException until both are set.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileRadialFocusOptions {
  lateinit var start: PESDKFileVector

  lateinit var end: PESDKFileVector

  @Required
  var gradientRadius: Double = 0.01

  @Required
  var blurRadius: Double = 0.01

  final override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Compares exact runtime classes, so null or an instance of any other class is never equal.
    if (PESDKFileRadialFocusOptions::class.java != other?.javaClass) return false

    other as PESDKFileRadialFocusOptions

    if (this.start != other.start) return false
    if (this.end != other.end) return false
    if (this.gradientRadius != other.gradientRadius) return false
    if (this.blurRadius != other.blurRadius) return false

    return true
  }

  final override fun hashCode(): Int {
    var result = this.start.hashCode()
    result = 31 * result + this.end.hashCode()
    result = 31 * result + this.gradientRadius.hashCode()
    result = 31 * result + this.blurRadius.hashCode()
    return result
  }

  final override fun toString(): String {
    return "PESDKFileRadialFocusOptions(start=${this.start.toString()}, end=${this.end.toString()}, gradientRadius=${this.gradientRadius.toString()}, blurRadius=${this.blurRadius.toString()})"
  }
}
