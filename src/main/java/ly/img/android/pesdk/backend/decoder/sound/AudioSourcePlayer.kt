/*
 * Plays PCM audio from a PcmAudioSource through a streaming AudioTrack on a background decoder
 * thread. The setters for playing, mute, foreground and source all recompute one flag through
 * updateShouldDecodeAndPlay, which idles or wakes that thread. Each loop pass takes currentIndex,
 * may correct it from a pending seek or from the video playback position, and writes one buffer
 * through playAudioAt, storing the returned index back. play() lazily starts the thread under a
 * fair lock, while stop() destroys it and releases the source. The player registers with the
 * StateHandler on construction and unregisters in release.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Process
import android.util.Log
import app.state.events.StateBindable
import flags.BooleanFlag
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ArrayUtils
import ly.img.android.pesdk.utils.PcmAudioSource
import ly.img.android.pesdk.utils.DecoderThread
import ly.img.android.pesdk.utils.LoopState
import ly.img.android.pesdk.utils.PcmAudioData
import ly.img.android.pesdk.utils.ResettableLazy
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AudioSourcePlayer(
  stateHandler: StateHandler,

  audioSource: PcmAudioSource? = null,

  /**
   * If this is true, playback follows [VideoState.playbackPosition]
   * and seek requests are ignored.
   */
  private val usePreviewTime: Boolean = false,

  private val listenToGlobalMuteState: Boolean = false
) : StateBindable {
  companion object {
    const val CHANNEL_COUNT = 2
    const val SAMPLE_RATE = 44100
    /**
     * Minimum byte size for 16-bit stereo at 44100 Hz; it sizes both the AudioTrack and
     * sourceSampleBuffer.
     */
    private val bufferSize = AudioTrack.getMinBufferSize(
      SAMPLE_RATE,
      AudioFormat.CHANNEL_OUT_STEREO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    /**
     * Playback duration of one buffer, used as the drift tolerance around the video position.
     */
    private val bufferTime = PcmAudioData.sampleTimeConverter.bufferSizeToTime(
      bufferSize,
      SAMPLE_RATE,
      CHANNEL_COUNT
    )
  }

  val isPlaying: Boolean
    get() = _isPlaying
  private var _isPlaying: Boolean = false
    set(value) {
      field = value
      updateShouldDecodeAndPlay()
    }

  var isStopped = false

  override var stateHandler: StateHandler = stateHandler

  /**
   * -1 means no pending seek. It is volatile because callers write it while the decoder thread
   * reads and clears it.
   */
  @Volatile
  private var seekTime: Long = -1L
  private var currentIndex: Long = 0L

  var audioSource: PcmAudioSource? = audioSource
    set(value) {
      field = value
      seekTime = 0L
      updateShouldDecodeAndPlay()
    }

  private val trimSettings: TrimSettings by lazy {
    this.stateHandler.getStateModel(TrimSettings::class.java)
  }
  private val videoPlayState: VideoState by lazy {
    this.stateHandler.getStateModel(VideoState::class.java)
  }

  private var isMuted = trimSettings.isMuted
    set(value) {
      field = value
      updateShouldDecodeAndPlay()
    }

  private var appIsInForeground = true
    set(value) {
      field = value
      updateShouldDecodeAndPlay()
    }

  private val startLock = ReentrantLock(/*fair Lock*/true)
  /**
   * Only the setters recompute this flag, and the recomputed value also requires a non-null
   * audioSource.
   */
  private var doDecodeAndPlay = BooleanFlag(!isMuted && appIsInForeground && _isPlaying)

  /**
   * Plays the audio from the given index and returns the next index.
   */
  private fun playAudioAt(
    track: AudioTrack,
    lastPlayedIndex: Long = Long.MAX_VALUE
  ): Long {
    try {
      // Clearing first means a short or failed read leaves silence in the unfilled part.
      ArrayUtils.clear(sourceSampleBuffer)

      var nextIndex: Long

      // With no source, or a repeat of the last read index, nothing is read. The index advances by
      // size / 2 because samples interleave two channels, so a 4096-short buffer advances 2048
      // frames.
      if (audioSource == null || this.lastPlayedIndex == lastPlayedIndex) {
        nextIndex = lastPlayedIndex + (sourceSampleBuffer.size / 2)
      } else {
        nextIndex = audioSource!!.readData(
          sourceSampleBuffer, lastPlayedIndex,
          SAMPLE_RATE, CHANNEL_COUNT
        )
        this.lastPlayedIndex = lastPlayedIndex
      }

      // A blocking stream write, so it paces the decoder loop to playback speed.
      track.write(sourceSampleBuffer, 0, sourceSampleBuffer.size)
      return nextIndex
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
    // Reached only after an exception, so the next pass retries the same index.
    return lastPlayedIndex
  }

  private var recentlyPlayedIndex = -1L
  private val lastPreviewTime = -1L
  private val audioDecoderRunnable: ((LoopState) -> Unit) = loop@{ loopState ->
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)

    val track = AudioTrack(
      AudioManager.STREAM_MUSIC,
      SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
      AudioFormat.ENCODING_PCM_16BIT,
      bufferSize,
      AudioTrack.MODE_STREAM
    )

    var correctedTimeIndex = currentIndex
    while (loopState.running) {
      // Audio also waits while the video still needs its initial seek.
      if (appIsInForeground && !isMuted && _isPlaying && !videoPlayState.isNeedsInitialSeek) {
        correctedTimeIndex = currentIndex
        val currentTime = PcmAudioData.sampleTimeConverter.toTime(
          correctedTimeIndex,
          SAMPLE_RATE
        )

        if (usePreviewTime) {
          val previewTime = videoPlayState.getPlaybackPosition()
          if (previewTime == lastPreviewTime) {
            correctedTimeIndex = lastPlayedIndex
          } else if (currentTime < previewTime - bufferTime || currentTime > previewTime + bufferTime) {
            correctedTimeIndex = PcmAudioData.sampleTimeConverter.toIndex(
              videoPlayState.getPlaybackPosition(),
              SAMPLE_RATE
            )
            Log.i(
              "audio-play",
              "Correct time shifted index ${PcmAudioData.sampleTimeConverter.toIndex(
                videoPlayState.getPlaybackPosition(),
                SAMPLE_RATE
              )} $currentIndex"
            )
          }
        } else if (seekTime >= 0) {
          correctedTimeIndex = PcmAudioData.sampleTimeConverter.toIndex(
            seekTime,
            SAMPLE_RATE
          )
          // The seek is consumed once, so later passes continue from the returned index.
          seekTime = -1
        }

        if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
          track.play()
        }

        if (recentlyPlayedIndex != correctedTimeIndex) {
          currentIndex = playAudioAt(track, correctedTimeIndex)
        }
      }


      // While idle, the thread sleeps on the loop lock, waking at least every second to recheck
      // running.
      synchronized(loopState.lock) {
        if (loopState.running && loopState.idle) {
          try {
            @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
            (loopState.lock as Object).wait(1000)
          } catch (interruptedException: InterruptedException) {
          }
        }
      }
    }

    // The track is released on the decoder thread once the loop ends.
    track.flush()
    track.release()
  }

  private fun updateShouldDecodeAndPlay() {
    doDecodeAndPlay.set(!isMuted && appIsInForeground && _isPlaying && audioSource != null)
    // valueOrNull avoids creating the thread just to update its idle state.
    decoderThread.valueOrNull?.setIdle(!doDecodeAndPlay.value)
  }

  /**
   * On reset the flag is set to true before the thread is finished. On creation the thread starts
   * idle or active according to the current flag.
   */
  private var decoderThread = ResettableLazy(destroy = {
    doDecodeAndPlay.set(true)
    it.finish(true)
  }) {
    val audioThread = DecoderThread("AudioSourceMixPlayer decoder", audioDecoderRunnable)
    audioThread.setIdle(!doDecodeAndPlay.value)
    audioThread.start()
    audioThread
  }

  /**
   * bufferSize counts bytes, and each 16-bit sample takes two of them.
   */
  private val sourceSampleBuffer = ShortArray(bufferSize / 2)

  /**
   * The last index actually read from the source; playAudioAt compares against it to skip
   * re-reading.
   */
  private var lastPlayedIndex = -1L

  init {
    stateHandler.register(this)
  }

  /**
   * The global mute state is applied only when this player was built to follow it.
   */
  fun onMuteChange() {
    if (listenToGlobalMuteState) {
      isMuted = trimSettings.isMuted
    }
  }

  fun stop() {
    // Clearing _isPlaying idles the thread before the reset destroys it, and seekTime 0 restarts
    // from the beginning.
    seekTime = 0
    _isPlaying = false
    isStopped = true
    decoderThread.reset()
    audioSource?.release()
  }

  /**
   * Unregisters from the state handler, then stops playback.
   */
  fun release() {
    finalize()
    stop()
  }

  fun pause() {
    isStopped = false
    _isPlaying = false
  }

  fun play() {
    isStopped = false
    // The flag is set before the thread is accessed, so a newly created thread starts active. The
    // fair lock serialises concurrent creation.
    _isPlaying = true
    startLock.withLock {
      decoderThread.value
    }
  }

  fun onAppStop() {
    stop()
  }

  fun onAppPause() {
    // Going to the background idles the decoder thread without destroying it.
    appIsInForeground = false
  }

  fun onAppResume() {
    appIsInForeground = true
  }

  protected fun finalize() {
    stateHandler.unregister(this)
  }
}
