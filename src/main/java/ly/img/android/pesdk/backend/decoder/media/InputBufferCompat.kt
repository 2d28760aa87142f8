/*
 * Wraps a MediaCodec, given directly or through an AudioCodec, and returns its input buffers by
 * index, or null for a negative index.
 */
package ly.img.android.pesdk.backend.decoder.media

import audio.AudioCodec
import android.media.MediaCodec
import java.nio.ByteBuffer

class InputBufferCompat(var currentDecoder: MediaCodec) {
  constructor(audioCodec: AudioCodec) : this(audioCodec.mediaCodec)

  fun get(position: Int): ByteBuffer?
      = if (position >= 0) currentDecoder.getInputBuffer(position) else null
}
