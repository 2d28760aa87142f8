package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Settings for image watermarks
 *
 */
open class WatermarkSettings : ImglySettings {
  enum class Alignment {
    /**
     * Align the watermark in the center of the image
     */
    CENTER,

    /**
     * Align the watermark in the top left corner of the image
     */
    TOP_LEFT,

    /**
     * Align the watermark in the top right corner of the image
     */
    TOP_RIGHT,

    /**
     * Align the watermark in the bottom left corner of the image
     */
    BOTTOM_LEFT,

    /**
     * Align the watermark in the bottom right corner of the image
     */
    BOTTOM_RIGHT
  }

  /**
   * Each setting lists its own event name, which is sent when that value changes.
   */
  private val imageSetting: ImglySettings.Property<ImageSource?> = ImglySettings.Property(
    null, ImageSource::class.java, RevertStrategy.PRIMITIVE, true, arrayOf("WatermarkSettings.IMAGE"), null, null, null, null, null
  )
  /**
   * The size defaults to 0.2.
   */
  private val sizeSetting: ImglySettings.Property<Float> = ImglySettings.Property(
    0.2f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf("WatermarkSettings.SIZE"), null, null, null, null, null
  )
  /**
   * The inset defaults to 0.05.
   */
  private val insetSetting: ImglySettings.Property<Float> = ImglySettings.Property(
    0.05f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf("WatermarkSettings.INSET"), null, null, null, null, null
  )
  /**
   * Watermarks are placed in the top right corner unless another alignment is set.
   */
  private val alignmentSetting: ImglySettings.Property<Alignment> = ImglySettings.Property(
    Alignment.TOP_RIGHT, Alignment::class.java, RevertStrategy.PRIMITIVE, true, arrayOf("WatermarkSettings.ALIGNMENT"), null, null, null, null, null
  )

  /**
   * The image source used as the watermark.
   */
  var image: ImageSource? by imageSetting
  private val sizeValue: Float by sizeSetting
  private val insetValue: Float by insetSetting

  /**
   * The alignment of the watermark in the image.
   */
  val alignment: Alignment by alignmentSetting

  constructor() : this(null)
  constructor(parcel: Parcel?) : super(parcel)

  /**
   * The size of the watermark.
   */
  fun getSize() = sizeValue

  /**
   * Returns the distance between the borders of the image input and the watermark.
   */
  fun getInset() = insetValue

  override fun clone() = super.clone()

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<WatermarkSettings> = object : Parcelable.Creator<WatermarkSettings> {
      override fun createFromParcel(source: Parcel): WatermarkSettings {
        return WatermarkSettings(source)
      }

      override fun newArray(size: Int): Array<WatermarkSettings?> {
        return arrayOfNulls(size)
      }
    }
  }
}
