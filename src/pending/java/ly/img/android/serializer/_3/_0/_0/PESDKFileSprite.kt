/*
 * Base for every sprite kind, and turns a raw map into the matching subclass. SpriteType links
 * each type string to its subclass, and fromValue picks the entry by that string.
 */
package ly.img.android.serializer._3._0._0

import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KClass
import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.Required

open class PESDKFileSprite {
  @Required
  open var type: String = ""

  enum class SpriteType(val value: String, val clazz: KClass<out PESDKFileSprite>) {
    STICKER("sticker", PESDKFileStickerSprite::class),
    TEXT("text", PESDKFileTextSprite::class),
    TEXT_DESIGN("textdesign", PESDKFileTextDesignSprite::class),
    BRUSH("brush", PESDKFileBrushSprite::class),
    OVERLAY("overlay", PESDKFileOverlaySprite::class),
    FRAME("frame", PESDKFileFrameSprite::class);

    override fun toString(): String = value
  }

  companion object {
    @JvmStatic
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun fromValue(value: Map<String, Any?>): PESDKFileSprite? {
      // A type of "Text" becomes "text" and picks TEXT. A missing or unknown type makes fromValue
      // return null without reading anything. A type value that is not a String throws
      // ClassCastException.
      val valueType = (value["type"] as String?)?.lowercase()
      return SpriteType.values()
          .firstOrNull { it.value == valueType }
          ?.let { FileMapper.getReader(it.clazz.java).readObjectMap(value) }
    }
  }
}
