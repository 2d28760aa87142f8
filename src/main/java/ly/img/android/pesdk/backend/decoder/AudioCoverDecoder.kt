package ly.img.android.pesdk.backend.decoder

import geometry.ImageSize
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.geometry.MultiRect
import kotlin.math.roundToInt

/**
 * Default implementation of the [RasterDecoder] to handle audio file as image media.
 */
open class AudioCoverDecoder(context: Context, private val source: AudioSource) : RasterDecoder() {

  private var uiDensity: Float = context.resources.displayMetrics.density

  /**
   * The cover bitmap is returned whole, so the rect and sampleSize arguments have no effect here.
   */
  override fun decodeAsBitmap(rect: MultiRect?, sampleSize: Int): Bitmap? = source.fetchMetadata().cover

  /**
   * Without a cover the size is ImageSize.EMPTY rather than null.
   */
  override fun decodeSize(): ImageSize =
      source.fetchMetadata().cover?.let { ImageSize(it.getWidth(), it.getHeight()) }
          ?: ImageSize.EMPTY

  /**
   * Return a drawable instance of the audio cover
   *
   * @return a drawable instance
   */
  override fun getDrawable(): Drawable = BitmapDrawable(
      this.resources, this.getBitmap(
      (DRAWABLE_SIZE_IN_DP * uiDensity).roundToInt(),
      (DRAWABLE_SIZE_IN_DP * uiDensity).roundToInt(),
      true,
      null
  )
  )

  companion object {
    // Mutable and exposed to Java as a static field, so changing it affects every later
    // getDrawable call; at density 2.0 the default gives a 128 by 128 pixel bitmap.
    @JvmField
    var DRAWABLE_SIZE_IN_DP = 64
  }
}
