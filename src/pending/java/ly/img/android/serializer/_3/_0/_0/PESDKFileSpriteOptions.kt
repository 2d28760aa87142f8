/*
 * Keeps an ordered list of sprites behind an array-typed property. addSprite appends one sprite at
 * a time, and the setter replaces the whole list.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileSpriteOptions : PESDKFileOperation.Options {
  @Required
  var sprites: Array<PESDKFileSprite>
    get() = spriteList.toTypedArray()
    set(newValue) {
      spriteList.clear()
      newValue.forEach { spriteList.add(it) }
    }

  private val spriteList = ArrayList<PESDKFileSprite>()

  fun addSprite(sprite: PESDKFileSprite?): PESDKFileSpriteOptions {
    // A null sprite is skipped; the method returns this so calls can be chained.
    sprite?.let { spriteList.add(it) }
    return this
  }

  final override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (PESDKFileSpriteOptions::class.java != other?.javaClass) return false

    other as PESDKFileSpriteOptions

    if (!this.sprites.contentEquals(other.sprites)) return false

    return true
  }

  final override fun hashCode(): Int {
    var result = this.spriteList.hashCode()
    return result
  }

  final override fun toString(): String {
    return "PESDKFileSpriteOptions(sprites=${this.sprites.contentToString()})"
  }
}
