/*
 * Wraps a MediaCodec, given directly or through an AudioCodec, so that its output buffers can be
 * read with index syntax.
 */
package ly.img.android.pesdk.backend.decoder.media

import audio.AudioCodec
import android.media.MediaCodec
import java.nio.ByteBuffer

class OutputBufferCompat(private val decoder: MediaCodec) {
  constructor(audioCodec: AudioCodec) : this(audioCodec.mediaCodec)

  operator fun get(index: Int): ByteBuffer?
      = decoder.getOutputBuffer(index)
}
