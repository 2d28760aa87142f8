package ly.img.android.pesdk.backend.model.state.layer

import android.os.Parcel
import android.os.Parcelable
import config.ConfigKey
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ValueUtils
import app.editor.TextLayerRenderer

open class TextLayerSettings(parcel: Parcel? = null) : SpriteLayerSettings(parcel) {

  private var stickerTextSizeValue: Double by ImglySettings.Property(0.05, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  private var stickerWidthValue: Double by ImglySettings.Property(-1.0, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  var stickerConfig: TextStickerConfig by ImglySettings.Property(TextStickerConfig.NO_CONFIG,
                                                                 TextStickerConfig::class.java,
                                                                 RevertStrategy.CLONE_REVERT,
                                                                 true,
                                                                 arrayOf(CONFIG),
                                                                 null, null, null, null, null)

  /**
   * Clamped on read, so a stored size outside the current bounds still reads within them: 2.0
   * reads as 1.5.
   */
  val stickerTextScale: Double get() = MathUtils.clamp(stickerTextSizeValue, minStickerTextSize, maxStickerTextSize)

  constructor(stickerConfig: TextStickerConfig) : this() {
    this.stickerConfig = stickerConfig
  }

  final override fun allowsEditing(): Boolean = hasConfigKey(ConfigKey.TEXT)

  override fun createLayer(): TextLayerRenderer {
    // Throws if no state handler is attached.
    return TextLayerRenderer(stateHandler!!, this)
  }

  override fun hasCustomRevert(): Boolean = true

  fun getDefaultScale(): Float = 1f

  open fun dispatchConfigChanged() {
    notifyChanged(CONFIG)
  }

  open fun applyTextTransform(normalizedX: Double,
                              normalizedY: Double,
                              rotation: Float,
                              scale: Double,
                              width: Double): TextLayerSettings {
    // Marks the position as set, so isPositionInitialized reads true from now on.
    hasInitialPosition = true

    normalizedXValue = normalizedX
    normalizedYValue = normalizedY
    rotationValue = rotation

    // Only update the stickerTextSize if the text is scaled
    if (stickerTextSizeValue != scale) {
      stickerTextSizeValue = MathUtils.clamp(scale, minStickerTextSize, maxStickerTextSize)
      notifyChanged(TEXT_SIZE)
    }

    // Width follows the stored size: a scale of 2.0 clamped to 1.5 turns width 0.8 into 0.6. An
    // unchanged size keeps the width.
    stickerWidthValue = width * (stickerTextSizeValue / scale)

    // These literals must equal qualifyEvent of the base events. Only the qualified form is sent
    // here.
    notifyChanged("TextLayerSettings.SpriteLayer.POSITION")

    notifyChanged(EVENT_BOUNDING_BOX)

    notifyChanged("TextLayerSettings.SpriteLayer.PLACEMENT_INVALID")

    return this
  }

  val defaultFontSize: Int?
    get() = 12

  fun isMultiLine(): Boolean {
    return false
  }

  var width: Double
    get() = stickerWidthValue
    set(value) {
      val old = stickerWidthValue
      stickerWidthValue = value
      // A write that the licence lock drops changes nothing: announcing it would make the text
      // layer fit its text again, and again, without end.
      if (stickerWidthValue == old) return
      notifyChanged(EVENT_BOUNDING_BOX)
      notifyChanged("TextLayerSettings.SpriteLayer.PLACEMENT_INVALID")
    }

  override fun getLayerToolId(): String = "imgly_tool_text_options"

  override fun clone(): Any {
    return super.clone()
  }

  override fun qualifyEvent(event: String): String = "TextLayerSettings.$event"

  companion object {

    /**
     * This event indicates that the bounding box of the [TextLayerSettings] has changed.
     */
    const val EVENT_BOUNDING_BOX = "TextLayerSettings.BOUNDING_BOX"

    /**
     * This event indicates that the text size of the [TextLayerSettings] has changed.
     */
    const val TEXT_SIZE = "TextLayerSettings.TEXT_SIZE"

    /**
     * Indicates that the [TextStickerConfig] of the TextLayerSettings was changed.
     */
    private const val CONFIG = "TextLayerSettings.CONFIG"

    @JvmField
    val CREATOR = object : Parcelable.Creator<TextLayerSettings> {
      override fun createFromParcel(source: Parcel): TextLayerSettings {
        return TextLayerSettings(source)
      }

      override fun newArray(size: Int): Array<TextLayerSettings?> {
        return arrayOfNulls(size)
      }
    }

    /**
     * Shared by every instance; a change also affects stickerTextScale of existing layers.
     */
    @JvmField
    var minStickerTextSize = 0.01

    @JvmField
    var maxStickerTextSize = 1.5
  }
}
