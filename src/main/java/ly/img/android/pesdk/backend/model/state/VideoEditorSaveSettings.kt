/*
 * Holds the options for exporting a video: bit rate, bits per pixel, export size, I-frame
 * interval, fast trimming, orientation matrix metadata and frame rate. Each option lives in a
 * private ImglySettings.Property and is exposed through a public read-only delegated property. A
 * new instance starts from the defaults given below, or from a Parcel, which is handed on to
 * SaveSettings. The CREATOR rebuilds instances through that Parcel constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import geometry.ImageSize
/**
 * Settings to support video export.
 */
open class VideoEditorSaveSettings : SaveSettings {
  override fun clone() = super.clone()

  /**
   * Each Property takes its default as the first argument and the boxed Java class as the second,
   * since javaObjectType yields Integer rather than int.
   */
  private val bitRateSetting: ImglySettings.Property<Int> = ImglySettings.Property(
    -1, Int::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null
  )
  /**
   * The default is null, so bitsPerPixel is nullable while no value is set.
   */
  private val bitsPerPixelSetting: ImglySettings.Property<Float?> = ImglySettings.Property(
    null, Float::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null
  )
  /**
   * The default comes from the companion's DEFAULT_EXPORT_SIZE, which is ImageSize.DEFAULT.
   */
  private val exportSizeSetting: ImglySettings.Property<ImageSize> = ImglySettings.Property(
    DEFAULT_EXPORT_SIZE, ImageSize::class.java, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null
  )
  /**
   * The default of 2 is read through iFrameIntervalInSeconds.
   */
  private val iFrameIntervalSetting: ImglySettings.Property<Int> = ImglySettings.Property(
    2, Int::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null
  )
  private val allowFastTrimSetting: ImglySettings.Property<Boolean> = ImglySettings.Property(
    false, Boolean::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null
  )
  private val allowOrientationMatrixMetadataSetting: ImglySettings.Property<Boolean> = ImglySettings.Property(
    false, Boolean::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null
  )
  private val exportFrameRateSetting: ImglySettings.Property<Int> = ImglySettings.Property(
    -1, Int::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null, null
  )

  /**
   * These are declared with val, so this class offers only getters that read the backing Property
   * values.
   */
  val bitRate: Int by bitRateSetting
  val bitsPerPixel: Float? by bitsPerPixelSetting
  val exportSize: ImageSize by exportSizeSetting
  val iFrameIntervalInSeconds: Int by iFrameIntervalSetting

  /**
   * @return true if fast trimming is allowed.
   */
  val allowFastTrim: Boolean by allowFastTrimSetting
  val allowOrientationMatrixMetadata: Boolean by allowOrientationMatrixMetadataSetting

  /**
   * The frame rate for the export video, -1 by default.
   */
  val exportFrameRate: Int by exportFrameRateSetting

  /**
   * Create new settings and default config
   */
  constructor() : this(null)

  /**
   * Create from a parcel
   *
   * @param parcel The parcel
   */
  constructor(parcel: Parcel?) : super(parcel)

  companion object {
    @JvmField
    val DEFAULT_EXPORT_SIZE: ImageSize = ImageSize.DEFAULT

    // Android's Parcelable contract needs a static CREATOR field, and @JvmField makes this
    // companion value that field.
    @SuppressWarnings("unused")
    @JvmField
    val CREATOR: Parcelable.Creator<VideoEditorSaveSettings> = object : Parcelable.Creator<VideoEditorSaveSettings> {
      override fun newArray(size: Int): Array<VideoEditorSaveSettings?> = arrayOfNulls(size)

      override fun createFromParcel(source: Parcel): VideoEditorSaveSettings {
        // Goes through the Parcel constructor, so SaveSettings restores the stored values.
        return VideoEditorSaveSettings(source)
      }
    }
  }
}
