/*
 * Decodes one audio track to PCM by feeding compressed samples from a MediaExtractor into a
 * MediaCodec decoder, then handing each decoded buffer to a callback as a ByteArray or ShortArray.
 * Each pullNextRawData call runs a loop: queueInput pushes one sample, then drainOutput takes at
 * most one decoded buffer, retimes it from a running sample counter and filters it by a time
 * window. The decoder is built lazily through decoderReference and destroyed by release. seekTo
 * moves the extractor, flushes the decoder and sets samplesCount to -1, so the next output buffer
 * sets the counter again.
 */
package ly.img.android.pesdk.backend.decoder.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import app.geometry.Releasable
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.BufferInfo
import ly.img.android.pesdk.backend.decoder.DecoderSupportStatus
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.utils.ResettableLazy
import ly.img.android.pesdk.utils.SampleTimeConverter
import ly.img.android.pesdk.utils.TimeUnitConverter

open class NativeAudioDecoder
constructor(
  var source: AudioSource
) : MediaDecoder, Releasable {
  // Makes release run at most once; finalize reads it to log a leak.
  private var isReleased = false

  private enum class SOURCE_TYPE { RESOURCE, ASSET, URI, NONE }

  private var bufferInfo = MediaCodec.BufferInfo()
  // Becomes false once queueInput reports end of input, after which pullNextRawData returns false
  // without touching the decoder; initDecoder and seekTo set it back to true.
  private var inputAvailable = true

  // The constructor throws InvalidAudioSource when the source gives no extractor or no format
  // info.
  private var extractor: MediaExtractor = source.createMediaExtractor() ?: run {
    throw InvalidAudioSource()
  }

  // Replaced when the decoder reports a new output format, so later sample-rate and channel
  // arithmetic uses the decoded format.
  private var currentFormat: AudioSource.FormatInfo = source.fetchFormatInfo() ?: run {
    throw InvalidAudioSource()
  }

  // The decoder is created on first access to value via initDecoder; reset runs destroy, which
  // stops and then releases, each in its own try so a failing stop still lets release run.
  private val decoderReference = ResettableLazy(destroy = {
    try {
      it.stop()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    try {
      it.release()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }, initializer = this::initDecoder)

  // getDecoder moves this to CODEC_SUPPORTED or CODEC_UNSUPPORTED; a decoding exception moves it
  // to DECODING_UNSUPPORTED, or to DECODING_CRASHED if it was already DECODING_SUPPORTED or
  // DECODING_CRASHED.
  var supportStatus =
    if (!source.isValidMediaFile()) DecoderSupportStatus.CONTAINER_UNSUPPORTED
    else DecoderSupportStatus.UNKNOWN

  @Volatile
  var streamFormatAvailable = false

  // Keeps the sample index computed for each decoder timestamp, so that after a seek the counter
  // resumes at the exact index from an earlier pass instead of one rounded from the time.
  var timeToSampleMap = mutableMapOf<Long, Long>()
  // Running count of per-channel sample frames decoded; -1 means the next output buffer must set
  // it again.
  var samplesCount = -1L

  override fun createSampleBuffer(): ByteBuffer = ByteBuffer.allocate(currentFormat.bufferSize)

  // Reads compressed data straight from the extractor, bypassing the decoder; a negative read
  // becomes size 0 plus END_OF_STREAM. It advances the same extractor that queueInput reads from.
  override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    val sampleSize = extractor.readSampleData(buffer, 0)
    info.size = sampleSize.coerceAtLeast(0)
    info.flags = extractor.sampleFlags
    if (sampleSize < 0) {
      info.flags = info.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
    }
    info.presentationTimeUs = extractor.sampleTime
    info.offset = 0

    extractor.advance()
  }

  fun pullNextShortData(
    fromTime: Long = -1,
    toTime: Long = -1,
    shortArray: ShortArray? = null,
    onFrameReached: (bufferInfo: BufferInfo, bytes: ShortArray) -> Unit
  ) = pullNextRawData(fromTime, toTime, shortArray, false) { bufferInfo, shortArray ->
    onFrameReached(bufferInfo, shortArray as ShortArray)
  }

  override fun pullNextRawData(onFrameReached: (bufferInfo: BufferInfo, bytes: ByteArray) -> Unit): Boolean =
    pullNextRawData(asBytes = true) { bufferInfo, rawData ->
      onFrameReached(bufferInfo, rawData as ByteArray)
    }

  // Returns true while more output may follow. An input that was not taken sets status to
  // OUTPUT_TIMEOUT, so the continue goes to the loop condition and retries. The loop also repeats
  // while draining times out and stops on any other drain result.
  fun pullNextRawData(
    fromTime: Long = -1,
    toTime: Long = -1,
    reusableArray: Any? = null,
    asBytes: Boolean,
    onFrameReached: (bufferInfo: BufferInfo, bytes: Any) -> Unit
  ): Boolean {
    var status = 0
    val decoder = decoderReference.value

    if (inputAvailable) {
      try {
        do {
          val inputStatus = queueInput(decoder)
          if (inputStatus == INPUT_TIMEOUT) {
            Log.e("Audio", "inputTimeOut ... ${source.fetchMetadata().title}")
          }
          inputAvailable = inputStatus != INPUT_END
          if (inputStatus != INPUT_TAKEN && inputStatus != INPUT_END) {
            // Keep trying until the input has been queued
            status = OUTPUT_TIMEOUT
            continue
          }
          status = drainOutput(fromTime, toTime, decoder, reusableArray, asBytes) { bufferInfo, ba ->
            onFrameReached(bufferInfo, ba)
          }
        } while (status == OUTPUT_TIMEOUT)
      } catch (e: Exception) {
        supportStatus =
          if (supportStatus != DecoderSupportStatus.DECODING_SUPPORTED && supportStatus != DecoderSupportStatus.DECODING_CRASHED)
            DecoderSupportStatus.DECODING_UNSUPPORTED
          else DecoderSupportStatus.DECODING_CRASHED
        throw e
      }
      // OUTPUT_FETCHED, OUTPUT_SKIPPED and OUTPUT_EVENT all return true; only OUTPUT_END returns
      // false.
      return status != OUTPUT_END
    }

    return false
  }

  private inline fun drainOutput(
    fromTime: Long = -1,
    toTime: Long = -1,
    decoder: MediaCodec,
    reusableArray: Any?,
    asBytes: Boolean = false,
    onFrameReached: (bufferInfo: BufferInfo, bytes: Any) -> Unit
  ): Int {
    val bytes: Any?
    val info = MediaCodec.BufferInfo()
    // DECODER_TIMEOUT is in microseconds, so this waits up to 10 ms for one buffer.
    val status = decoder.dequeueOutputBuffer(info, DECODER_TIMEOUT)
    when {
      status >= 0 -> {
        // On the first buffer after a seek, reuse a recorded index or derive one from the
        // timestamp: 500000 µs at 44100 Hz gives 500000*44100/1000000 = 22050.
        if (samplesCount < 0L) {
          // One seek corrections then go on
          samplesCount = timeToSampleMap[info.presentationTimeUs]
            ?: (info.presentationTimeUs * currentFormat.sampleRate / 1_000_000)
          Log.i("AudioShift", "Correction after Seek")
        } else {
          timeToSampleMap[info.presentationTimeUs] = samplesCount
        }
        // Timestamp rebuilt from the sample count and sample rate, converted from nanoseconds to
        // microseconds, so buffer times run without gaps or jitter.
        val correctPTS = TimeUnitConverter.convert(
          SampleTimeConverter.samplesToNanoseconds(samplesCount, currentFormat.sampleRate),
          TimeUnit.NANOSECONDS,
          TimeUnit.MICROSECONDS
        )
        val startSampleIndex = samplesCount
        // Bytes / 2 bytes per 16-bit sample / channels: 4096 bytes of stereo adds 1024 frames.
        samplesCount += info.size / 2 / currentFormat.channelCount

        if (correctPTS != info.presentationTimeUs) {
          info.presentationTimeUs = correctPTS
        }

        // A negative fromTime or a toTime of 0 or less turns off that bound; both bounds are
        // inclusive.
        val isAfterStartTime = fromTime < 0 || info.presentationTimeUs >= fromTime
        val isBeforeEndTime = toTime <= 0 || info.presentationTimeUs <= toTime

        // Empty or out-of-window buffers go back without a callback, but the counter has already
        // advanced, so later timestamps stay continuous.
        if (info.size == 0 || !isAfterStartTime || !isBeforeEndTime) {
          decoder.releaseOutputBuffer(status, false)
          return when {
            info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 -> OUTPUT_END
            else -> OUTPUT_SKIPPED
          }
        }

        val byteBuffer: ByteBuffer? = decoder.getOutputBuffer(status)

        // A reusable array is used only if its length matches exactly, otherwise a new one is
        // allocated; a null output buffer gives no callback.
        bytes = if (byteBuffer == null) {
          null
        } else if (asBytes) {
          reusableArray.let {
            when (it) {
              is ByteArray -> if (it.size == info.size) it
              else null
              else -> null
            }
          } ?: ByteArray(info.size)
        } else {
          reusableArray.let {
            when (it) {
              is ShortArray -> if (it.size == info.size / 2) it
              else null
              else -> null
            }
          } ?: ShortArray(info.size / 2)
        }

        byteBuffer?.let {
          it.position(info.offset)
          if (asBytes) {
            it.get(bytes as ByteArray)
          } else {
            // Read through a short view in PCM_BYTE_ORDER.
            it.order(AudioSource.PCM_BYTE_ORDER).asShortBuffer().get(bytes as ShortArray)
          }
          it.clear()
        }

        // Once released, the buffer belongs to the codec again, so the data must be copied before
        // this line.
        decoder.releaseOutputBuffer(status, false)

        bytes?.let {
          // Passes startSampleIndex, taken before the increment, so the reported range covers
          // exactly this buffer.
          onFrameReached(
            AudioBufferInfo(
              info,
              startSampleIndex,
              currentFormat.sampleRate,
              currentFormat.channelCount
            ), it
          )
        }

        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) {
          return OUTPUT_FETCHED
        } else {
          return OUTPUT_END
        }
      }
      // Returns OUTPUT_EVENT, which ends the pull loop with true and no data.
      status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
        streamFormatAvailable = true
        val newFormat = decoder.outputFormat
        currentFormat = AudioSource.parseFormatInfo(newFormat, currentFormat.trackIndex)
      }
      status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Log.d(
        this.javaClass.simpleName,
        "INFO_OUTPUT_BUFFERS_CHANGED"
      )
      status == MediaCodec.INFO_TRY_AGAIN_LATER -> {
        Log.d(
          this.javaClass.simpleName,
          "dequeueOutputBuffer timed out! ${source.fetchMetadata().title}"
        )
        // The caller then loops and queues more input, which the decoder may need before it can
        // produce output.
        return OUTPUT_TIMEOUT
      }
    }
    return OUTPUT_EVENT
  }

  // A copy of the codec's buffer info plus the inclusive sample range: first 1000, 4096 bytes of
  // stereo gives last 1000+1024-1 = 2023; a zero size gives last = first - 1.
  class AudioBufferInfo(
    info: MediaCodec.BufferInfo,
    startSampleIndex: Long,
    sampleRate: Int,
    channelCount: Int
  ) : BufferInfo {
    override var offset = 0
    override var size = 0
    override var flags = 0
    override var presentationTimeUs = 0L

    var firstSampleIndex = 0L
    var lastSampleIndex = 0L

    var sampleRate = 0
    var channelCount = 0

    init {
      set(
        info.offset,
        info.size,
        info.presentationTimeUs,
        info.flags,
        startSampleIndex,
        sampleRate,
        channelCount
      )
      this.sampleRate = sampleRate
      this.channelCount = channelCount
    }

    /**
     * sampleRate and channelCount default to the current values, so callers can update only the
     * position fields; lastSampleIndex uses the channelCount passed in.
     */
    fun set(
      offset: Int,
      size: Int,
      presentationTimeUs: Long,
      flags: Int,
      firstSampleIndex: Long,
      sampleRate: Int = this.sampleRate,
      channelCount: Int = this.channelCount
    ) {
      this.size = size
      this.flags = flags
      this.offset = offset
      this.presentationTimeUs = presentationTimeUs
      this.firstSampleIndex = firstSampleIndex
      this.lastSampleIndex = (firstSampleIndex + (size / 2 / channelCount) - 1)
      this.channelCount = channelCount
      this.sampleRate = sampleRate
    }
  }

  val bufferSize get() = currentFormat.bufferSize
  val format get() = currentFormat

  // Configured with the track's MediaFormat and no surface or crypto; records the support status,
  // then rethrows any failure.
  private fun getDecoder(): MediaCodec {
    try {
      val decoder = MediaCodec.createDecoderByType(currentFormat.mimeType)
      decoder.configure(currentFormat.native, null, null, 0)
      supportStatus = DecoderSupportStatus.CODEC_SUPPORTED
      return decoder
    } catch (e: Exception) {
      supportStatus = DecoderSupportStatus.CODEC_UNSUPPORTED
      throw e
    }
  }

  // Used as the lazy initializer, so a recreated decoder starts accepting input again.
  internal fun initDecoder(): MediaCodec {
    val decoder = getDecoder()
    decoder.start()
    inputAvailable = true
    return decoder
  }

  private fun queueInput(decoder: MediaCodec): Int {
    val bufferIndex = decoder.dequeueInputBuffer(DECODER_TIMEOUT)
    if (bufferIndex >= 0) {
      val buffer = decoder.getInputBuffer(bufferIndex)
      val sampleSize = buffer?.let { extractor.readSampleData(it, 0) } ?: 0

      if (sampleSize >= 0) {
        decoder.queueInputBuffer(bufferIndex, 0, sampleSize, extractor.sampleTime, 0)
        extractor.advance()
        return INPUT_TAKEN
      } else {
        // End of stream is queued as an empty flagged buffer; the decoder then emits a flagged
        // output, which drainOutput maps to OUTPUT_END.
        decoder.queueInputBuffer(
          bufferIndex,
          0,
          0,
          0,
          MediaCodec.BUFFER_FLAG_END_OF_STREAM
        )
        return INPUT_END
      }
    }
    // INFO_TRY_AGAIN_LATER means no free input buffer within the timeout.
    return if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) INPUT_EVENT else INPUT_TIMEOUT
  }

  /**
   * Release internal resources
   *
   * Immediately release the internal decoder resources
   */
  override fun release() {
    if (isReleased) return
    isReleased = true
    // The decoder is stopped and freed before the extractor it reads from.
    decoderReference.reset()
    extractor.release()
  }

  // Only logs the leak; it frees nothing.
  protected fun finalize() {
    if (!isReleased) {
      Log.e(this::class.java.simpleName, "Leak of resource. You need to call release()")
    }
  }

  // Pulls up to 30 times until a format change is seen, then seeks to 0 to undo the audio
  // consumed; if the format is already known it returns at once, without seeking.
  override fun streamingFormat(): MediaFormat {
    if (!streamFormatAvailable) {
      var tries = 30
      while (!streamFormatAvailable && tries-- > 0) {
        pullNextRawData { _, _ -> } // This will fetch the first buffer
      }
      seekTo(0)
    }
    return format.native
  }

  // Pulls first so the decoder exists and the format is known, then seeks; flush runs only if a
  // decoder was already created, and inputAvailable is reset because end of input may have cleared
  // it.
  fun seekTo(time: Long, mode: Int = MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
    if (!streamFormatAvailable) {
      var tries = 30
      while (!streamFormatAvailable && tries-- > 0) {
        pullNextRawData { _, _ -> } // This will fetch the first buffer
      }
    }
    extractor.seekTo(time, mode)

    samplesCount = -1
    try {
      decoderReference.valueOrNull?.flush()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    inputAvailable = true
  }

  class InvalidAudioSource : IllegalAccessException("Not a valid audio source")

  companion object {
    val DECODER_TIMEOUT = 10000L
    const val INPUT_END = 0
    const val INPUT_TAKEN = 1
    const val INPUT_EVENT = 2
    const val INPUT_TIMEOUT = 3
    const val INPUT_ERROR = 4

    const val OUTPUT_END = 1
    const val OUTPUT_FETCHED = 2
    const val OUTPUT_SKIPPED = 3
    const val OUTPUT_EVENT = 4
    const val OUTPUT_TIMEOUT = 5
  }
}
