/*
 * Keeps the ordered list of video parts that make up a composition and derives the timeline from
 * them; each part wraps a source with a trim window. Parts are chained by previous/next links, so
 * a part's global start is the end of the part before it, and times convert between source-local
 * and global. A fair read/write lock guards the list, both through the list property's lock
 * callbacks and in the link getters. Changing a part's trim rewrites the total duration in
 * VideoState, resets TrimSettings and tells the part's listeners; onAttach and reloadParts fill or
 * replace the list from the LoadState source.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import composition.Part
import composition.PartData
import composition.PartListener
import config.ConfigKey
import delegate.WeakReferenceDelegate
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.WeakCallSet
import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

open class VideoCompositionSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<VideoCompositionSettings> = object : Parcelable.Creator<VideoCompositionSettings> {
      override fun newArray(size: Int): Array<VideoCompositionSettings?> {
        return arrayOfNulls(size)
      }

      // The parcel is handed to the ImglySettings constructor, which restores the state.
      override fun createFromParcel(source: Parcel): VideoCompositionSettings {
        return VideoCompositionSettings(source)
      }
    }
  }

  private val videoState by lazy { obtainSettings(VideoState::class.java) }
  private val trimSettings by lazy { obtainSettings(TrimSettings::class.java) }

  /**
   * One source plus its trim window. Identity is the uuid, so two parts over the same source with
   * equal trims are still different, and the uuid survives parcelling.
   */
  private class VideoPart(
    videoPart: PartData,
    private val uuid: String = UUID.randomUUID().toString()
  ) : Part, Parcelable {

    private var previousPart: Part? = null
    private var nextPart: Part? = null

    /**
     * Reads fields in the order writeToParcel writes them: PartData first, then the uuid.
     */
    constructor(parcel: Parcel) : this(
      parcel.readParcelable<PartData>(PartData::class.java.classLoader)!!,
      parcel.readString()!!
    )

    private val listeners = PartListeners()
    override val source = videoPart.source
    override val audioSource = AudioSource.create(source)

    override var trimStart = videoPart.trimStart

      set(value) {
        field = value
        notifyChanged()
      }
    /**
     * A trimEnd of zero or less in the incoming data means untrimmed, so the full source duration
     * is used.
     */
    override var trimEnd = if (videoPart.trimEnd > 0L) videoPart.trimEnd else sourceDuration

      set(value) {
        field = value
        notifyChanged()
      }


    /**
     * onUpdateVideoTime runs with updateTrim true, so any trim change also resets the TrimSettings
     * range before listeners hear of it.
     */
    private fun notifyChanged() {
      settings?.onUpdateVideoTime()
      listeners.onPartChanged(this)
    }

    /**
     * Yields null when settings is gone, because the lock is reached through settings; setPrevious
     * and setNext write the links without taking the lock.
     */
    override val previous: Part?
      get() = settings?.partListLock?.read {
        previousPart
      }

    override val next: Part?
      get() = settings?.partListLock?.read {
        nextPart
      }

    /**
     * Held weakly, so a part does not keep its settings alive; it is set in onAttach and
     * reloadParts.
     */
    var settings: VideoCompositionSettings? by WeakReferenceDelegate(null)
    override val isFirst: Boolean
      get() = previous == null
    /**
     * Global start of this part: the end of the part linked as previous, or 0 when there is none.
     */
    override val start: Long
      get() = previous?.end ?: 0
    /**
     * Each call walks the previous chain back to the first part, so the cost grows with the part's
     * position.
     */
    override val end: Long
      get() = start + duration

    override fun describeContents(): Int = 0

    override fun setPrevious(part: Part?) {
      previousPart = part
    }

    override fun setNext(part: Part?) {
      nextPart = part
    }

    /**
     * Maps a time local to this part's source onto the composition timeline. start is the global
     * start of this part, so with start 4s and trimStart 1s, local 3s maps to global 6s.
     */
    override fun toGlobalTime(time: Long): Long {
      return start + time - trimStart
    }

    override fun removeListener(listener: PartListener) {
      listeners.remove(listener)
    }

    /**
     * A source whose format info is missing counts as duration 0, so a nonzero trimEnd then reads
     * as trimmed.
     */
    override val isTrimmed: Boolean
      get() = trimStart != 0L || trimEnd != (source.fetchFormatInfo()?.durationInNano ?: 0L)

    override fun hashCode(): Int = uuid.hashCode()
    /**
     * A trimEnd of zero or less falls back to the whole source, which is what reloadParts relies
     * on when it sets trimEnd to -1.
     */
    override val duration: Long
      get() = if (trimEnd > 0L) trimEnd - trimStart else sourceDuration

    override val sourceDuration: Long
      get() = source.fetchFormatInfo()?.durationInNano ?: 0L

    override fun addListener(listener: PartListener) {
      listeners.addWeakCall(listener)
    }

    /**
     * Inverse of toGlobalTime: with start 4s and trimStart 1s, global 6s maps to local 3s; when
     * clamped, the result is kept within trimStart..trimEnd.
     */
    override fun toLocalTime(time: Long, clamped: Boolean): Long {
      val temp = time - start + trimStart
      return if (clamped) {
        MathUtils.clamp(temp, trimStart, trimEnd)
      } else {
        temp
      }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeParcelable(PartData(source, trimStart, trimEnd), flags)
      dest.writeString(uuid)
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return uuid == (other as? VideoPart)?.uuid
    }

    /**
     * Holds listeners through WeakCallSet and fans each change out to all of them.
     */
    private class PartListeners : WeakCallSet<PartListener>(), PartListener {
      override fun onPartChanged(part: Part) {
        forEach {
          it.onPartChanged(part)
        }
      }
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<VideoPart> = object : Parcelable.Creator<VideoPart> {
        override fun newArray(size: Int): Array<VideoPart?> {
          return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): VideoPart {
          return VideoPart(source)
        }
      }
    }
  }

  /**
   * Set by markPendingReload so the next reloadParts rebuilds or untrims even when parts already
   * exist.
   */
  private var pendingReload: Boolean = false

  /**
   * Revert counts as custom once the composition differs from the loaded video: several parts, a
   * first part on another source, or a trimmed first part.
   */
  override fun hasCustomRevert(): Boolean {
    val videoSource = obtainSettings(LoadState::class.java).getVideoSource()
    val firstVideo = parts.firstOrNull()
    return parts.size > 1 || (firstVideo != null && (firstVideo.source != videoSource || firstVideo.isTrimmed))
  }

  final override fun allowsEditing(): Boolean {
    return hasConfigKey(ConfigKey.COMPOSITION)
  }

  protected override fun onAttach() {
    super.onAttach()
    // use the loaded video as the only part if no parts exist yet
    val videoSource = obtainSettings(LoadState::class.java).getVideoSource()
    if (videoSource != null && videoSource.sourceType != VideoSource.SOURCE_TYPE.EMPTY && videosValue.size == 0) {
      videosValue.add(VideoPart(PartData(videoSource)))
    }
    videosValue.forEach {
      it.settings = this
    }
    // -1 marks an empty composition; otherwise the duration is the last part's end.
    videoState.durationInNano = parts.lastOrNull()?.end ?: -1L
  }

  /**
   * The lock lambdas refer to partListLock, declared further down; they only run when the property
   * is accessed, and RevertStrategy.NONE leaves the list out of revert handling.
   */
  private val videosValue: DataSourceArrayList<VideoPart> by property(
    DataSourceArrayList<VideoPart>(),
    revertStrategy = RevertStrategy.NONE,
    lockRead = { acquirePartListReadLock() },
    unlockRead = { releasePartListReadLock() },
    lockWrite = { acquirePartListWriteLock() },
    unlockWrite = { releasePartListWriteLock() }
  )

  val parts: List<Part>
    get() = videosValue

  private fun onUpdateVideoTime(updateTrim: Boolean = true) {
    val totalDuration = parts.lastOrNull()?.end

    // Stores the last end minus one; an empty list gives 1.
    videoState.durationInNano = totalDuration?.minus(1) ?: 1L
    if (updateTrim) {
      trimSettings.setClampedStartTime(0)
      trimSettings.setClampedEndTime(-1)
    }

    notifyChanged("VideoCompositionSettings.VIDEO_START_TIME")
  }

  /**
   * The first part is read under the read lock and the lock is released before any write, since a
   * read lock held by this thread cannot be raised to the write lock.
   */
  protected fun reloadParts() {
    var primaryPart: Part? = null
    acquirePartListReadLock()
    try {
      primaryPart = parts.firstOrNull()
    } finally {
      releasePartListReadLock()
    }
    // Nothing to do when the list has a part and no reload is pending.
    if (!pendingReload && primaryPart != null) return

    // Without a source the method returns before clearing pendingReload, so the reload stays
    // pending.
    val videoSource = obtainSettings(LoadState::class.java).getVideoSource() ?: return
    if (videoSource.sourceType != VideoSource.SOURCE_TYPE.EMPTY) {
      if (primaryPart == null || primaryPart?.source != videoSource) {
        partListLock.write {
          videosValue.clear()
          videosValue.add(VideoPart(PartData(videoSource)).apply {
            this.settings = this@VideoCompositionSettings
          })
        }
        notifyChanged("VideoCompositionSettings.VIDEO_LIST_CHANGED")
      } else if (primaryPart?.isTrimmed == true) {
        // Each setter runs notifyChanged, so TrimSettings is reset twice here before the final
        // update below.
        primaryPart?.trimStart = 0L
        primaryPart?.trimEnd = -1L
      }
      // false keeps TrimSettings as it is, since any reset has already happened above.
      onUpdateVideoTime(false)
    }
    pendingReload = false
  }

  protected fun markPendingReload() {
    pendingReload = true
  }

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }

  private fun acquirePartListWriteLock() {
    partListLock.writeLock().lock()
  }

  /**
   * Fair mode hands the lock to waiting threads roughly in arrival order; the lock is reentrant,
   * so findPartIndex can take the read lock again inside getPart.
   */
  private val partListLock = ReentrantReadWriteLock(true)

  private fun releasePartListWriteLock() {
    partListLock.writeLock().unlock()
  }

  fun acquirePartListReadLock() {
    partListLock.readLock().lock()
  }

  fun releasePartListReadLock() {
    partListLock.readLock().unlock()
  }

  /**
   * With no part linked before the first, firstPartStart is 0 and this equals the last part's end.
   */
  val duration: Long
    get() {
      val lastEnd = parts.lastOrNull()?.end ?: 0
      val firstPartStart = parts.firstOrNull()?.start ?: 0
      return lastEnd - firstPartStart
    }

  /**
   * Returns the index of the part at [time], shifted by [offset] parts,
   * or -1 if there is none inside the trim range.
   */
  private fun findPartIndex(time: Long, offset: Int, loop: Boolean, ignoreTrim: Boolean): Int {
    return partListLock.read {
      // The trim bounds come from TrimSettings; a negative clamped end means no end is set, and
      // the whole composition length is used.
      val trimStart = if (ignoreTrim) 0L else trimSettings.getClampedStartTime()
      val timeTrimEnd = trimSettings.getClampedEndTime()
      val trimEnd = if (ignoreTrim || timeTrimEnd < 0) duration else timeTrimEnd

      val readTime = if (loop) {
        // wrap the time into the trim range
        val durationInLoop = (trimEnd - trimStart).coerceAtLeast(1)
        (time - trimStart).rem(durationInLoop) + trimStart
      } else {
        // don't read time that is not in trim
        if (time < trimStart || time > trimEnd) return -1
        time
      }

      var foundIndex = -1
      // Shadows the property: here it is the running sum of earlier durations, that is, the global
      // start of the current part.
      var duration = 0L
      var firstPartIndex = -1
      var lastPartIndex = -1

      for (idx in parts.indices) {
        val part = parts[idx]
        val end = part.end
        // firstPartIndex is the first part that ends at or after trimStart.
        if (end >= trimStart) {
          if (firstPartIndex == -1) {
            firstPartIndex = idx
          }
        }

        // lastPartIndex ends as the last part that starts at or before trimEnd, and foundIndex as
        // the last part that starts at or before readTime.
        if (duration <= trimEnd) {
          lastPartIndex = idx
        }
        if (duration <= readTime) {
          foundIndex = idx
        }

        duration += part.duration
      }

      if (foundIndex < 0) return -1

      // Example without loop: durations 4s, 3s, 5s give starts 0, 4s, 7s; with trim 2s..9s and
      // time 8s, parts 0 to 2 are in range and foundIndex is 2, so an offset of 1 gives 3, beyond
      // lastPartIndex, and the method returns -1.
      val foundIndexRead = if (loop) {
        MathUtils.wrap(foundIndex + offset - firstPartIndex, (lastPartIndex - firstPartIndex + 1).coerceAtLeast(1)) + firstPartIndex
      } else {
        foundIndex + offset
      }
      return@read when {
        firstPartIndex > foundIndexRead -> {
          -1
        }
        foundIndexRead > lastPartIndex -> {
          -1
        }
        else -> {
          foundIndexRead
        }
      }
    }
  }

  /**
   * Returns the part at [time], shifted by [offset] parts, or null if there is none.
   */
  fun getPart(time: Long, offset: Int = 0, loop: Boolean = false, ignoreTrim: Boolean = false): Part? {
    return partListLock.read {
      // getOrNull turns the -1 from findPartIndex into null.
      parts.getOrNull(findPartIndex(time, offset, loop, ignoreTrim))
    }
  }
}
