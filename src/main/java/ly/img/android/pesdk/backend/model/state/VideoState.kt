package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.PlaybackTimer
import composition.Part as VideoPart
import composition.PartListener as VideoPartListener

/**
 * State to hold current timing and other video configuration details.
 */
open class VideoState : ImglyState(), VideoPartListener {
  private val loadStateLazy = lazy { obtainSettings(LoadState::class.java) }
  private val loadState: LoadState get() = loadStateLazy.value
  private val trimSettingsLazy = lazy { obtainSettings(ly.img.android.pesdk.backend.model.state.TrimSettings::class.java) }
  private val trimSettings: TrimSettings get() = trimSettingsLazy.value

  private val playbackTimer = PlaybackTimer()

  /**
   * Check what seeking state you are in
   *
   * @return true if you are currently seeking.
   */
  var isSeeking: Boolean = false
    private set

  /**
   * @return true if the current seek was started as a seek preview.
   */
  var isSeekPreview: Boolean = false
    private set

  private var suspended = false

  /**
   * The current video if set.
   */
  var currentVideoPart: VideoPart? = null
    private set

  /**
   * Returns `true` if an initial seek is necessary.
   */
  var isNeedsInitialSeek = true
    private set

  /**
   * Provides the actual absolute timeline position of the current video being shown in the
   * currently displayed texture.
   *
   * @return the actual timeline position
   */
  val absoluteTime get() = presentationTime + trimSettings.getClampedStartTime()

  private var trimStart: Long = 0

  private var trimEnd: Long = 0

  /**
   * True if playback is started and not suspended.
   */
  var isPlayable = true
    get() = field && !suspended
    private set

  /**
   * The playback position.
   */
  fun getPlaybackPosition() = playbackTimer.getPosition()

  /**
   * Returns the duration of the loaded video source in nano seconds
   *
   * @return the duration in nano seconds
   */
  var durationInNano: Long = -1
    get() {
      // -1 marks the duration as not yet loaded; while no source or format info is available the
      // getter returns -1 and retries on the next read.
      if (field == -1L) {
        field = loadState.getVideoSource()?.fetchFormatInfo()?.durationInNano ?: -1;
      }
      return field
    }

  private fun resetTrimRange() {
    this.trimStart = 0
    // A trim end of -1 is the "no explicit range" marker that ensureTrimRange checks for.
    this.trimEnd = -1
    // The timer's range is taken from the trim settings rather than from trimStart and trimEnd,
    // which stay 0 and -1.
    this.playbackTimer.setTrimRange(trimSettings.getClampedStartTime(), trimSettings.getClampedEndTime())
  }

  private fun setTrimRange(startInNano: Long, endInNano: Long) {
    this.trimStart = startInNano
    this.trimEnd = endInNano
    this.playbackTimer.setTrimRange(startInNano, endInNano)
  }

  private fun updatePlayback() {
    // The timer runs only when playback is allowed and no seek is in progress, so a seek pauses
    // the timer until stopSeek.
    if (isPlayable && !isSeeking) {
      playbackTimer.start()
    } else {
      playbackTimer.stop();
    }
  }


  /**
   * Update the preview time position.
   *
   * @param preview The presentationTimeInNano position
   * @param seekPreview If true, the time is set as preview time, otherwise as playback time
   */
  fun updatePreviewTime(preview: Long, seekPreview: Boolean = isPlayable) {
    // The default for seekPreview is the current isPlayable value, so while playing a call sets
    // preview time and while stopped it sets playback time.
    if (seekPreview) {
      playbackTimer.setPreviewTime(preview)
    } else {
      playbackTimer.setPlaybackTime(preview)
    }
  }

  protected fun resetPlayback() {
    updatePreviewTime(0);
    readyForPreview = true;
    presentationTime = 0;
  }

  protected fun ensureTrimRange() {
    // A trim end of zero or less means no part range is set, so the timer falls back to the trim
    // settings range.
    if (this.trimEnd <= 0) {
      this.playbackTimer.setTrimRange(trimSettings.getClampedStartTime(), trimSettings.getClampedEndTime())
    }
  }

  var presentationTime = 0L
    set(value) {
      // The change event fires only on an actual change, so writing the same time repeatedly sends
      // no notifications.
      if (field != value) {
        field = value
        notifyChanged(SOURCE_PRESENTATION_TIME)
      }
    }

  /**
   * Set true if the playback renderer is ready for a next frame request.
   */
  @Volatile
  var readyForPreview = true

  var seekRequestTime = -1L
    /**
     * Set the seek position to seek to
     */
    set(value) {
      field = value
      // The timer moves to the requested position before listeners are told, so they see the new
      // position.
      playbackTimer.setPosition(value);
      notifyChanged(Companion.VIDEO_INTERNAL_SEEK)
    }


  override fun onPartChanged(part: VideoPart) {
    // Change events that arrive while no part is set are ignored.
    val currentPart = currentVideoPart ?: return;
    setTrimRange(currentPart.trimStart, currentPart.trimEnd);
  }

  fun onVideoBroken(video: VideoPart) {
    // Only a broken part whose source is the loaded video source marks that source broken; any
    // other part sends only the general broken event.
    if (loadState.getVideoSource() == video.source) {
      loadState.notifySourceBroken()
      notifyChanged(SOURCE_VIDEO_BROKEN_INNER)
    } else {
      notifyChanged(SOURCE_VIDEO_BROKEN)
    }
  }

  /**
   * Sets a new currently active video part.
   *
   * @param part a video part
   */
  fun setCurrentVideo(part: VideoPart?) {
    // The listener is removed only when another part is set; the same part passed again keeps it.
    if (currentVideoPart != part) {
      currentVideoPart?.removeListener(this)
      currentVideoPart = part
      if (part != null) {
        part.addListener(this)
        onPartChanged(part)
        // If the timer already has a position, it restarts at 0; only the first part is placed at
        // its own start time.
        if (playbackTimer.hasPosition()) {
          playbackTimer.setPosition(0)
        } else {
          playbackTimer.setPosition(part.trimStart);
        }
      } else {
        // Without a part the trim range falls back to the trim settings, and the position returns
        // to 0.
        resetTrimRange();
        playbackTimer.setPosition(0);
      }
      notifyChanged(SOURCE_INNER_VIDEO_SELECTED)
    }
  }

  /**
   * Call this if the current video part is ready. The first call moves the preview time to the start.
   */
  fun onVideoReady() {
    // The initial move to 0 happens once per state; later ready calls only send the event.
    if (isNeedsInitialSeek) {
      updatePreviewTime(0)
      isNeedsInitialSeek = false
    }

    notifyChanged(SOURCE_INNER_VIDEO_READY)
  }

  /**
   * Resets the cached duration and clears the current video part.
   */
  protected fun clearVideo() {
    // Clearing the duration to -1 makes the next read fetch it from the source again.
    durationInNano = -1
    setCurrentVideo(null)
  }

  open fun startSeek(startPlaying: Boolean, seekPreview: Boolean) {
    // When starting a seek that should play afterwards, only the timer is paused, so isPlayable
    // stays true; otherwise playback is stopped fully.
    if (isPlayable) {
      if (startPlaying) {
        playbackTimer.stop()
      } else {
        stopPlayback()
      }
    }

    this.isSeeking = true
    this.isSeekPreview = seekPreview
    notifyChanged(SOURCE_SEEK_START)
  }

  open fun startPlayback() {
    // isPlayable still reads false while the state is suspended, even after this assignment.
    this.isPlayable = true
    updatePlayback()
    notifyChanged(SOURCE_START)
  }

  open fun stopSeek() {
    this.isSeeking = false
    this.isSeekPreview = false
    updatePlayback()

    notifyChanged(SOURCE_SEEK_STOP)
  }

  open fun stopPlayback() {
    this.isPlayable = false
    updatePlayback()
    notifyChanged(SOURCE_STOP)
  }

  open fun requestNextFrame() {
    notifyChanged(SOURCE_REQUEST_NEXT_FRAME)
  }

  companion object {
    /**
     * Reason that a video part is broken
     *
     */
    const val SOURCE_VIDEO_BROKEN = "VideoState.VIDEO_BROKEN"

    internal const val SOURCE_VIDEO_BROKEN_INNER = "VideoState.SOURCE_VIDEO_BROKEN"

    /**
     * Inner source, that some video part got selected.
     *
     */
    internal const val SOURCE_INNER_VIDEO_SELECTED = "VideoState.VIDEO_SELECTED"

    /**
     * Inner source, that some video part is now ready
     *
     */
    internal const val SOURCE_INNER_VIDEO_READY = "VideoState.VIDEO_READY"

    /**
     * Reason that the preview time changes
     *
     */
    const val SOURCE_PRESENTATION_TIME = "VideoState.PRESENTATION_TIME"

    /**
     * Reason that the player is ready for next preview frame.
     *
     */
    private const val SOURCE_REQUEST_NEXT_FRAME = "VideoState.REQUEST_NEXT_FRAME"

    /**
     * Reason that a seek of the player started
     *
     */
    const val SOURCE_SEEK_START = "VideoState.SEEK_START"

    /**
     * Reason that a seek of the player stopped
     *
     */
    const val SOURCE_SEEK_STOP = "VideoState.SEEK_STOP"

    /**
     * Reason that the playback started
     *
     */
    const val SOURCE_START = "VideoState.VIDEO_START"

    /**
     * Reason that the playback stopped
     *
     */
    const val SOURCE_STOP = "VideoState.VIDEO_STOP"

    internal const val VIDEO_INTERNAL_SEEK = "VideoState.REQUEST_SEEK"
  }
}
