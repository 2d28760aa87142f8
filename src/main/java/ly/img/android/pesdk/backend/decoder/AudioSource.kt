/*
 * AudioSource wraps an audio input given as a raw resource id, an asset uri or any other uri with
 * optional request headers, and opens it on demand through MediaExtractor or
 * MediaMetadataRetriever. createMediaExtractor resolves the uri, attaches the source that matches
 * sourceType, selects the first track whose mime starts with "audio/" and stores its parsed
 * FormatInfo, while recording validContainer and hasAudioTrack. Metadata and format info are
 * computed lazily and kept in LazyFactory holders, so later calls reuse the first result.
 * isValidMediaFile and hasAudio answer from the cached flags and otherwise open and release a
 * throwaway extractor. Parcelling writes and reads the fields in one fixed order, including the
 * cached format info.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import context.AppContext
import extensions.getIntOrDefault
import extensions.getLongOrDefault
import extensions.getStringOrDefault
import extensions.readLazyValue
import extensions.setExtractorSource
import extensions.setIntValue
import extensions.setLongValue
import extensions.setRetrieverSource
import extensions.writeLazyValue
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.EmptyBitmapProvider
import ly.img.android.pesdk.utils.LazyFactory
import ly.img.android.pesdk.utils.PcmAudioData
import ly.img.android.pesdk.utils.TempFileUtils
import ly.img.android.pesdk.utils.TimeUnitConverter
import ly.img.android.pesdk.utils.UriCacher
import ly.img.android.pesdk.utils.UriUtils

open class AudioSource : Parcelable {

  /**
   * The constructors pick the type: a zero resource id gives NONE, a non-zero id gives RESOURCE,
   * an asset uri gives ASSET and any other uri gives URI.
   */
  internal enum class SOURCE_TYPE {
    RESOURCE, ASSET, URI, NONE
  }

  /**
   * Used only by the URI paths of the extractor and the retriever; parcelled as a count followed
   * by key and value pairs.
   */
  private val headers = mutableMapOf<String, String>()

  internal var resourceId: Int = 0
  internal var uri: Uri? = null
  /**
   * Every constructor assigns this; the parcel constructor restores it from the enum ordinal.
   */
  internal lateinit var sourceType: SOURCE_TYPE

  /**
   * Built on the first fetchMetadata call. The title falls back from the embedded tag to the uri
   * path and then to the resource name. An exception while reading gives the "[NETWORK-ERROR]"
   * placeholder, and a NONE source gives "[NO-SOURCE]" without opening anything.
   */
  private val metadata = LazyFactory.create {
    if (sourceType != SOURCE_TYPE.NONE) {
      try {
        val retriever = createMetadataRetriever()
        // MediaMetadataRetriever can only be closed through AutoCloseable from API 29 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          Metadata(
              artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
              cover = retriever.embeddedPicture?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
              },
              title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                  ?: uri?.path ?: EmptyBitmapProvider.getResourceName(resourceId)
          )
        } else {
          retriever.use {
            Metadata(
                artist = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                cover = it.embeddedPicture?.let { bytes ->
                  BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                },
                title = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                    ?: uri?.path ?: EmptyBitmapProvider.getResourceName(resourceId)
            )
          }
        }
      } catch (t: Exception) {
        Metadata(
            artist = null,
            cover = null,
            title = "[NETWORK-ERROR]"
        )
      }
    } else {
      Metadata(
          artist = null,
          cover = null,
          title = "[NO-SOURCE]"
      )
    }
  }

  data class Metadata(
    val artist: String?,
    val cover: Bitmap?,
    val title: String
  ) {
    /**
     * Reads artist, cover and title in that order; the title must be present or the non-null
     * assertion throws.
     */
    constructor(parcel: Parcel) : this(
      parcel.readString(),
      parcel.readParcelable(Bitmap::class.java.classLoader!!),
      parcel.readString()!!
    )
  }

  /**
   * Replaces the uri with a cached copy provided through the state handler.
   */
  fun cacheUriIfNeeded(stateHandler: StateHandler) {
    // Only a set uri is replaced, so resource sources are left unchanged.
    uri = uri?.let { UriCacher.cacheUri(stateHandler, it) }
  }

  /**
   * @return a new [MediaExtractor] of the underlying media source or null if the file has no audio
   * track.
   */
  fun createMediaExtractor(): MediaExtractor? {
    // The resolved uri is written back to the field, so every later call and the parcel see the
    // resolved value.
    uri = uri?.let { TempFileUtils.resolveUri(it) }

    // A source already known to lack audio returns null without opening anything. NONE is excluded
    // here, so it reaches the throwing branch below.
    @Suppress("SENSELESS_COMPARISON", "UNNECESSARY_SAFE_CALL")
    if (hasAudioTrack == false && sourceType != SOURCE_TYPE.NONE) {
      return null
    }

    // Set only when an audio track was selected; it decides whether the extractor is handed to the
    // caller or released.
    var returnExtractor = false

    MediaExtractor().also { mediaExtractor ->
      try {
        when (sourceType) {
          SOURCE_TYPE.RESOURCE -> mediaExtractor.setExtractorSource(resources.openRawResourceFd(resourceId))

          SOURCE_TYPE.ASSET -> uri?.let {
            UriUtils.openAssetFileDescriptor(it)?.let { descriptor ->
              mediaExtractor.setExtractorSource(descriptor)
            }
          }

          // An empty uri attaches no data source; the track scan below is then skipped too, so
          // null is returned while the container still counts as valid.
          SOURCE_TYPE.URI -> if (uri != Uri.EMPTY) {
            mediaExtractor.setDataSource(
                AppContext.context,
                this.uri!!,
                headers
            )
          }

          SOURCE_TYPE.NONE -> throw RuntimeException("Invalid SOURCE_TYPE. Should not happen")
        }

        // Only the first audio track is selected, and its parsed format goes into audioFormatInfo
        // so that fetchFormatInfo does not open the source again.
        if (uri != Uri.EMPTY) {
          for (i in 0 until mediaExtractor.trackCount) {
            val audioFormat = mediaExtractor.getTrackFormat(i)
            val mimeType = audioFormat.getString(MediaFormat.KEY_MIME) ?: continue

            if (mimeType.startsWith("audio/")) {
              mediaExtractor.selectTrack(i)

              audioFormatInfo.set(
                  parseFormatInfo(
                      audioFormat,
                      i
                  )
              )

              returnExtractor = true
              break
            }
          }
        }

        validContainer = true
      } catch (exception: Exception) {
        // Marks the container invalid and passes the exception on to the caller.
        validContainer = false
        throw exception
      }
    }.also {
      // The returned extractor has its audio track selected and must be released by the caller; in
      // the other case it is released here and null is returned.
      if (returnExtractor) {
        hasAudioTrack = true
        return it
      } else {
        hasAudioTrack = false
        it.release()
      }
    }

    return null
  }

  /**
   * Failures here are printed, not thrown, so the returned retriever may have no data source;
   * validContainer records which case happened.
   */
  fun createMetadataRetriever(): MediaMetadataRetriever {
    uri = uri?.let { TempFileUtils.resolveUri(it) }

    return MediaMetadataRetriever().also {
      try {
        when (sourceType) {
          SOURCE_TYPE.RESOURCE -> {
            val assetFileDescriptor = resources.openRawResourceFd(resourceId)
            it.setRetrieverSource(assetFileDescriptor)
          }

          SOURCE_TYPE.ASSET -> uri?.let { uri ->
            UriUtils.openAssetFileDescriptor(uri)?.let { fileDescriptor ->
              it.setRetrieverSource(fileDescriptor)
            }
          }

          SOURCE_TYPE.URI -> uri?.let { uri ->
            if (UriUtils.isRemoteUri(uri)) {
              it.setDataSource(
                  uri.toString(),
                  headers
              )
            } else {
              it.setDataSource(
                  AppContext.context,
                  uri
              )
            }
          } ?: it.setDataSource(
              uri?.toString(),
              headers
          )
          else -> {
          }
        }

        validContainer = true
      } catch (exception: Exception) {
        validContainer = false
        exception.printStackTrace()
      }
    }
  }

  fun createPCMAudioData() = PcmAudioData(
      this
  )

  /**
   * Creates a source from an uri. Asset uris are read as assets, every other uri is handed to the
   * media framework.
   *
   * @param uri the uri of the audio source
   * @param headers optional headers for remote sources
   */
  private constructor(uri: Uri, headers: Map<String, String>? = null) {
    // Asset uris are read through an asset file descriptor; every other uri goes through
    // setDataSource.
    sourceType = if (UriUtils.isAssetUri(uri)) {
      SOURCE_TYPE.ASSET
    } else {
      SOURCE_TYPE.URI
    }
    this.uri = uri
    headers?.also { this.headers.putAll(it) }
  }

  private constructor(resourceId: Int) {
    // Resource id 0 means there is no source, so no media is ever opened for it.
    sourceType = if (resourceId == 0) {
      SOURCE_TYPE.NONE
    } else {
      SOURCE_TYPE.RESOURCE
    }
    this.resourceId = resourceId
  }

  override fun describeContents() = 0

  /**
   * The order is the type ordinal, the resource id, the uri, the header count, the header pairs
   * and then the lazy format info. The parcel constructor reads them in the same order, and
   * reordering SOURCE_TYPE changes the stored ordinals.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(sourceType.ordinal)
    parcel.writeInt(resourceId)
    parcel.writeParcelable(TempFileUtils.toParcelUri(uri), flags)
    parcel.writeInt(headers.size)
    headers.forEach {
      parcel.writeString(it.key)
      parcel.writeString(it.value)
    }
    parcel.writeLazyValue(audioFormatInfo, flags)
  }

  /**
   * Equality uses only resourceId and uri; the headers and the source type are ignored, consistent
   * with hashCode.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true

    val source = other as? AudioSource ?: return false

    return resourceId == source.resourceId &&
        uri == source.uri
  }

  override fun hashCode(): Int {
    // For example, resource id 5 with no uri hashes to 31 * 5 + 0 = 155.
    return 31 * resourceId + (uri?.hashCode() ?: 0)
  }

  @Suppress("MemberVisibilityCanBePrivate")
  class FormatInfo : Parcelable {

    val bitRate: Int
    val mimeType: String
    val sampleRate: Int
    val bufferSize: Int
    val trackIndex: Int
    val channelMode: Int
    val channelCount: Int
    val durationInMicroseconds: Long
    val durationInSeconds: Int
    val durationInNanoseconds: Long
    val native: MediaFormat

    constructor(
      bitRate: Int,
      mimeType: String,
      sampleRate: Int,
      bufferSize: Int,
      trackIndex: Int,
      channelMode: Int?,
      channelCount: Int,
      durationInMicroseconds: Long,
      native: MediaFormat?,
    ) {
      this.bitRate = bitRate
      this.mimeType = mimeType
      this.sampleRate = sampleRate
      this.bufferSize = bufferSize
      this.trackIndex = trackIndex
      this.channelCount = channelCount
      this.durationInMicroseconds = durationInMicroseconds
      // Without an explicit mask the mode is derived from the channel count. For example, 6
      // channels give CHANNEL_OUT_5POINT1, and counts outside 1 to 8 give CHANNEL_OUT_DEFAULT.
      this.channelMode = channelMode
          ?: when (channelCount) {
            1 -> AudioFormat.CHANNEL_OUT_MONO
            2 -> AudioFormat.CHANNEL_OUT_STEREO
            3 -> AudioFormat.CHANNEL_OUT_STEREO or AudioFormat.CHANNEL_OUT_FRONT_CENTER
            4 -> AudioFormat.CHANNEL_OUT_QUAD
            5 -> AudioFormat.CHANNEL_OUT_QUAD or AudioFormat.CHANNEL_OUT_FRONT_CENTER
            6 -> AudioFormat.CHANNEL_OUT_5POINT1
            7 -> AudioFormat.CHANNEL_OUT_5POINT1 or AudioFormat.CHANNEL_OUT_BACK_CENTER
            8 -> CHANNEL_OUT_7POINT1_SURROUND
            else -> AudioFormat.CHANNEL_OUT_DEFAULT
          }
      this.durationInSeconds = TimeUnitConverter.convert(
          durationInMicroseconds,
          TimeUnit.MICROSECONDS,
          TimeUnit.SECONDS
      ).toInt()
      this.durationInNanoseconds = TimeUnitConverter.convert(
          durationInMicroseconds,
          TimeUnit.MICROSECONDS,
          TimeUnit.NANOSECONDS
      )
      // The max input size is set to half of bufferSize, undoing the doubling in parseFormatInfo.
      // For example, 32768 stored as 65536 is written back as 32768.
      this.native = native ?: MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount)
          .apply {
            setLongValue(MediaFormat.KEY_DURATION, durationInMicroseconds)
            setIntValue(MediaFormat.KEY_BIT_RATE, bitRate)
            setIntValue(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize / 2)
            setIntValue(MediaFormat.KEY_CHANNEL_MASK, this@FormatInfo.channelMode)
          }
    }

    /**
     * Reads the fields in writeToParcel order. channelMode arrives as a plain int, so the count
     * fallback is not used, and native is passed as null so it is rebuilt.
     */
    constructor(parcel: Parcel) : this(
      parcel.readInt(),
      parcel.readString()!!,
      parcel.readInt(),
      parcel.readInt(),
      parcel.readInt(),
      parcel.readInt(),
      parcel.readInt(),
      parcel.readLong(),
      null
    )

    override fun describeContents() = 0

    /**
     * native is not written; the receiving side rebuilds it from these fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeInt(bitRate)
      parcel.writeString(mimeType)
      parcel.writeInt(sampleRate)
      parcel.writeInt(bufferSize)
      parcel.writeInt(trackIndex)
      parcel.writeInt(channelMode)
      parcel.writeInt(channelCount)
      parcel.writeLong(durationInMicroseconds)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<FormatInfo> = object : Parcelable.Creator<FormatInfo> {
        override fun createFromParcel(source: Parcel): FormatInfo {
          return FormatInfo(source)
        }

        override fun newArray(size: Int): Array<FormatInfo?> {
          return arrayOfNulls(size)
        }
      }
    }
  }

  /**
   * The property initializers, including audioFormatInfo declared further down, run before this
   * body, so the lazy holder already exists when the format info is read back into it.
   */
  protected constructor(parcel: Parcel) {
    sourceType = SOURCE_TYPE.values()[parcel.readInt()]
    resourceId = parcel.readInt()
    uri = TempFileUtils.fromParcelUri(
        parcel.readParcelable<Uri>(
            Uri::class.java.classLoader!!
        )
    )

    val headerSize = parcel.readInt()
    for (i in 0 until headerSize) {
      headers[parcel.readString()!!] = parcel.readString()!!
    }
    parcel.readLazyValue(audioFormatInfo, FormatInfo::class.java.classLoader!!)
  }

  fun fetchMetadata() = metadata.get()

  /**
   * Creates a new [MediaExtractor] on the first call to read the format.
   *
   * @return the [FormatInfo] of this source
   */
  fun fetchFormatInfo() = audioFormatInfo.get()

  /**
   * The cached flag is used when present. Otherwise an extractor is opened only to set the flag
   * and is then released. When the source has no audio track, the extractor comes back null and
   * the first call returns false.
   */
  fun isValidMediaFile(): Boolean {
    return validContainer ?: createMediaExtractor()?.let {
      try {
        validContainer
      } finally {
        it.release()
      }
    } ?: false
  }

  /**
   * Follows the same pattern as isValidMediaFile; a null extractor (no audio track or an empty
   * uri) yields false.
   */
  fun hasAudio(): Boolean {
    return hasAudioTrack ?: createMediaExtractor()?.let {
      try {
        hasAudioTrack
      } finally {
        it.release()
      }
    } ?: false
  }

  fun hasResourceId(): Boolean {
    return sourceType == SOURCE_TYPE.RESOURCE
  }

  /**
   * Opens an extractor, reads the first audio track's format and releases it; the result is null
   * when there is no audio track.
   */
  private val audioFormatInfo = LazyFactory.create {
    createMediaExtractor()?.let {
      try {
        readFormatInfoFromHeader(
            it
        )
      } finally {
        it.release()
      }
    }
  }
  /**
   * Null means not yet checked; createMediaExtractor and createMetadataRetriever set it.
   */
  private var validContainer: Boolean? = null
  /**
   * Null means unknown; only createMediaExtractor sets it, and a cached false makes later
   * extractor calls return null at once.
   */
  private var hasAudioTrack: Boolean? = null

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<AudioSource> = object : Parcelable.Creator<AudioSource> {
      override fun createFromParcel(source: Parcel): AudioSource {
        return AudioSource(
            source
        )
      }

      override fun newArray(size: Int): Array<AudioSource?> = arrayOfNulls(size)
    }

    private const val CHANNEL_OUT_5POINT1_SIDE = 0x183c
    private const val CHANNEL_OUT_7POINT1_SURROUND = 0x18fc
    private const val CHANNEL_OUT_SIDE_LEFT = 1 shl 11
    private const val CHANNEL_OUT_SIDE_RIGHT = 1 shl 12

    @JvmField
    val PCM_BYTE_ORDER: ByteOrder = ByteOrder.LITTLE_ENDIAN

    private const val KEY_MAX_BITRATE = "max-bitrate"

    @JvmStatic
    fun create(resourceId: Int): AudioSource = AudioSource(resourceId)

    @JvmStatic
    @JvmOverloads
    fun create(uri: Uri, headers: Map<String, String>? = null): AudioSource = AudioSource(uri, headers)

    @JvmStatic
    fun create(file: File): AudioSource = AudioSource(Uri.fromFile(file))

    @JvmStatic
    fun create(videoSource: VideoSource): AudioSource {
      return if (videoSource.hasResourceId()) {
        AudioSource(videoSource.resourceId)
      } else {
        AudioSource(videoSource.uri!!)
      }
    }

    private val resources: Resources
      get() = AppContext.resources

    /**
     * The bit rate comes from KEY_BIT_RATE, then from "max-bitrate", and otherwise defaults to
     * 128000. The buffer size is the max input size doubled, so a missing key gives 32768 * 2 =
     * 65536. A missing channel mask stays null so that FormatInfo derives it from the channel
     * count.
     */
    fun parseFormatInfo(audioFormat: MediaFormat, index: Int): FormatInfo {
      val bitRate = (if (audioFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
        audioFormat.getInteger(MediaFormat.KEY_BIT_RATE)
      } else {
        null
      }) ?: (if (audioFormat.containsKey(KEY_MAX_BITRATE)) {
        audioFormat.getInteger(KEY_MAX_BITRATE)
      } else {
        null
      }) ?: 128_000

      val mimeType = audioFormat.getStringOrDefault(
          MediaFormat.KEY_MIME,
          "UNKNOWN"
      )
      val sampleRate = audioFormat.getIntOrDefault(
          MediaFormat.KEY_SAMPLE_RATE,
          44_100
      )
      val bufferSize = audioFormat.getIntOrDefault(
          MediaFormat.KEY_MAX_INPUT_SIZE,
          32_768
      ) * 2

      val channelMask = if (audioFormat.containsKey(MediaFormat.KEY_CHANNEL_MASK)) {
        audioFormat.getInteger(MediaFormat.KEY_CHANNEL_MASK)
      } else {
        null
      }
      val channelCount = audioFormat.getIntOrDefault(
          MediaFormat.KEY_CHANNEL_COUNT,
          1
      )
      val durationUs = audioFormat.getLongOrDefault(MediaFormat.KEY_DURATION, 0L)

      return FormatInfo(
          bitRate,
          mimeType,
          sampleRate,
          bufferSize,
          index,
          channelMask,
          channelCount,
          durationUs,
          audioFormat
      )
    }

    /**
     * Uses the same rule as createMediaExtractor, taking the first track with an "audio/" mime,
     * but does not select that track; it returns null when there is none.
     */
    fun readFormatInfoFromHeader(extractor: MediaExtractor): FormatInfo? {
      for (i in 0 until extractor.trackCount) {
        val audioFormat = extractor.getTrackFormat(i)
        val mimeType = audioFormat.getString(MediaFormat.KEY_MIME)

        if (mimeType != null && mimeType.startsWith("audio/")) {

          return parseFormatInfo(
              audioFormat,
              i
          )
        }
      }

      return null
    }
  }
}
