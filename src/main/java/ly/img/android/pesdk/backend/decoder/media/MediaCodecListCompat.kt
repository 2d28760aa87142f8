/*
 * Builds the regular codec list lazily, once, and caches its codec infos. Both codecCount and get
 * read that cached array, so an index must lie in 0 until codecCount.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList

object MediaCodecListCompat {
  internal val mediaCodecList by lazy {
    MediaCodecList(MediaCodecList.REGULAR_CODECS)
  }

  internal val mediaCodecCache by lazy {
    mediaCodecList.codecInfos
  }

  val codecCount: Int by lazy {
    mediaCodecCache.count()
  }

  fun get(index: Int): MediaCodecInfo {
      return mediaCodecCache[index]
  }
}
