package ly.img.android.pesdk.backend.decoder

import geometry.ImageSize
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import app.geometry.MultiRect
import ly.img.android.pesdk.backend.decoder.video.VideoThumbnailGenerator
import ly.img.android.pesdk.utils.ResettableLazy
import ly.img.android.pesdk.utils.ThreadUtils
import kotlin.math.roundToInt

/**
 * Default implementation of the [RasterDecoder] to handle video files as image media.
 *
 * @constructor Creates a new VideoThumbnailDecoder.
 *
 * @param context The android context.
 * @param source  The video source.
 * @param timeMs  The video time location.
 *
 */
open class VideoThumbnailDecoder(context: Context, private val source: VideoSource, private val timeMs: Long) : RasterDecoder() {

  /** The cached density. */
  private var uiDensity: Float = context.resources.displayMetrics.density

  /**
   * Generates a thumbnail synchronously.
   */
  private fun generate(w: Int, h: Int): Bitmap? {
    // Blocks the calling thread until the generator callback delivers a result.
    val waiter = ThreadUtils.PendingResult<Bitmap?>()
    VideoThumbnailGenerator.acquire().use { generator ->
      generator.requestThumbnail(source, timeMs * 1000, w, h) { waiter.setResult(it.result) }
    }

    return waiter.waitForResult()
  }

  /**
   * Creates a bitmap from this decoder Source.
   *
   * @param rect       The src rect to be decoded.
   * @param sampleSize The preferred sample size.
   *
   * @return The Bitmap or null.
   */
  override fun decodeAsBitmap(rect: MultiRect?, sampleSize: Int): Bitmap? {
    val sample = sampleSize.coerceAtLeast(1)

    // Every negative time maps to the same key -1, so such requests share one cache entry.
    val key = ThumbInfo(source, if (timeMs < 0) -1 else timeMs)
    var bitmap = lruCache[key]
    if (bitmap == null) {
      // Dimensions are divided by the sample size, clamped to at least 1 so a zero or negative
      // value cannot divide by zero; for example 1920x1080 with sampleSize 4 requests 480x270. A
      // null thumbnail returns null and is not cached.
      bitmap = Decoder.fallbackCrop(generate(size.width / sample, size.height / sample), rect, sample) ?: return null

      // put the new value in the lruCache
      lruCache.put(key, bitmap)
    }

    return bitmap
  }

  /**
   * Returns the video dimensions.
   *
   * @return The size of the video.
   */
  override fun decodeSize(): ImageSize = source.fetchFormatInfo()?.size ?: ImageSize.EMPTY

  /**
   * Returns a drawable from this decoder alias Source.
   *
   * @return a drawable instance
   */
  override fun getDrawable(): Drawable = BitmapDrawable(
      this.resources, this.getBitmap(
      (uiDensity * 64f).roundToInt(),
      (64f * uiDensity).roundToInt(),
      true,
      null
  )
  )

  class ThumbInfo(val source: VideoSource, val time: Long) {
    override fun equals(other: Any?): Boolean {
      // Equal only when source and time both match, consistent with hashCode below.
      val thumbInfo = other as? ThumbInfo
      return source == thumbInfo?.source
          && other is ThumbInfo
          && time == other.time
    }

    override fun hashCode(): Int = source.hashCode() * 31 + time.hashCode()
  }

  companion object {
    /**
     * The cache is shared by all instances and keyed by ThumbInfo; ResettableLazy lets it be
     * rebuilt after a reset. 10 MB holds about ten 512x512 thumbnails at 4 bytes per pixel.
     */
    private val lruCacheReference = ResettableLazy {
      // Max of 10 MB
      object : LruCache<ThumbInfo, Bitmap>(1024 * 1024 * 10) {
        // Size of an entry in bytes, four bytes per pixel
        override fun sizeOf(key: ThumbInfo?, value: Bitmap?): Int =
            if (value != null) value.width * value.height * 4 else 0
      }
    }

    /**
     * The shared cache of generated thumbnails.
     */
    val lruCache: LruCache<ThumbInfo, Bitmap>
      get() = lruCacheReference.value
  }
}
