package ly.img.android.pesdk.backend.model.config

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource
import java.util.UUID
import assets.AssetLoadResult
import metadata.MetadataFallback

/**
 * A AudioTrackAsset holds a AudioSource et al. and optional some additional fetched information
 * from metadata.
 */
class AudioTrackAsset : BaseAsset {

  /**
   * The backend AudioSource, that should be played or save
   *
   * Note: this Source must valid while this AudioTrackAsset in still in use.
   */
  val audioSource: AudioSource

  /**
   * A cache holder for a fetched title
   */
  var title: String?

  /**
   * A cache holder for a fetched artist
   */
  var artist: String?

  /**
   * A cache holder for a fetched duration time in seconds
   */
  private var durationInSeconds: Int

  /**
   * A cache holder for a fetched audio cover as a ImageSource
   */
  private var cover: ImageSource?

  /**
   * Returns the Class object of the backend model this asset is responsible for.
   *
   *
   * This method is usually used to check if a given config holds an asset with a specific ID.
   *
   * @return the Class object of wrapped backend model.
   */
  override val configType: Class<AudioTrackAsset>
    get() = AudioTrackAsset::class.java

  /**
   * Build a new simple AudioTrackAsset.
   *
   *
   * Note: the AudioSource must be valid while the AudioTrackAsset in still in use.
   *
   * @param id                The unique identifier of this asset.
   * @param audioSource       the AudioSource this asset represents.
   */
  @JvmOverloads constructor(id: String,
    audioSource: AudioSource,
    title: String? = null,
    artist: String? = null,
    durationInSeconds: Int = -1,
    cover: ImageSource? = null) : super(id) {
    this.audioSource = audioSource
    this.title = title
    this.artist = artist
    this.durationInSeconds = durationInSeconds
    this.cover = cover
  }

  /**
   * Without an id a random UUID-based one is made, so two such assets never compare equal.
   */
  @JvmOverloads constructor(audioSource: AudioSource,
    title: String? = null,
    artist: String? = null,
    durationInSeconds: Int = -1,
    cover: ImageSource? = null) : this(
    "imgly_audio_unknown_${UUID.randomUUID()}",
    audioSource, title, artist, durationInSeconds, cover)

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeParcelable(audioSource, flags)
    dest.writeString(title)
    dest.writeString(artist)
    dest.writeInt(durationInSeconds)
    dest.writeParcelable(cover, flags)
  }

  constructor(`in`: Parcel) : super(`in`) {
    // Reads follow the super fields in the same order writeToParcel writes them after
    // super.writeToParcel.
    durationInSeconds = -1
    // Throws if the parcel holds no AudioSource, since audioSource is non-null.
    audioSource = `in`.readParcelable<AudioSource>(AudioSource::class.java.classLoader)!!
    title = `in`.readString()
    artist = `in`.readString()
    durationInSeconds = `in`.readInt()
    cover = `in`.readParcelable(ImageSource::class.java.classLoader)
  }

  /**
   * Returns fetched and cached track title. If the title was not set in the constructor, it will
   * be fetched from metadata. The result may be empty String. if the metadata fetch is disabled or
   * the metadata has no title set.
   *
   * @return The audio's title
   */
  fun fetchTitle(): String {
    return title ?: run {
      // Metadata is read only when the global flag allows it; otherwise an unset title yields "".
      if (FETCH_ARTISTS_FROM_METADATA) {
        val mTitle = audioSource.fetchMetadata().title

        // resolve receives the title property reference and its result is returned directly; when
        // it yields null the method falls back to "".
        MetadataFallback.resolve(mTitle, ::title)?.also {
          return it
        }
      }
      ""
    }
  }

  /**
   * Returns fetched and cached track artist. If the artist was not set in the constructor, it will
   * be fetched from metadata. The result may be empty String. if the metadata fetch is disabled or
   * the metadata has no artist set.
   *
   * @return The audio's artist
   */
  fun fetchArtist(): String {
    return artist ?: run {
      if (FETCH_ARTISTS_FROM_METADATA) {
        val mArtist = audioSource.fetchMetadata().artist

        MetadataFallback.resolve(mArtist, ::artist)?.also {
          return it
        }
      }
      ""
    }
  }

  /**
   * Returns the duration in seconds as Integer. If duration is not set it will try to fetch it from
   * metadata. The result is -1 if the metadata fetch is disabled or the duration is unknown.
   *
   * @return The audio's duration in seconds
   */
  fun fetchDuration(): Int {
    // Zero and negative values count as unknown, so -1 from the constructor triggers a fetch.
    val cached = durationInSeconds.takeIf { it > 0 }
    return cached ?: run {
      var duration = -1
      if (FETCH_ARTISTS_FROM_METADATA) {
        // A missing format info gives -1, the same value as an unknown duration.
        duration = audioSource.fetchFormatInfo()?.durationInSeconds ?: -1
        duration = MetadataFallback.resolve(duration, ::durationInSeconds)
      }
      duration
    }
  }

  /**
   * Returns fetched and cached track cover. If the cover was not set in the constructor, it will
   * be fetched from metadata. The result may be null. if the metadata fetch is disabled or
   * the metadata has no cover set.
   *
   * @return The audio's cover
   */
  fun fetchCoverImageSource(): ImageSource? {
    return cover ?: run {
      // Uses the separate thumbnail flag, so covers can be disabled independently of title and
      // artist.
      if (FETCH_THUMBNAIL_FROM_METADATA) {
        // The metadata cover only signals presence; the ImageSource is built from the audio source
        // itself.
        val mCover = audioSource.fetchMetadata().cover?.let { ImageSource.create(audioSource) }

        MetadataFallback.resolve(mCover, ::cover)?.also {
          return it
        }
      }
      null
    }
  }

  /**
   * Returns fetched and cached track cover as a [Bitmap]. If the cover was not set in the
   * constructor, it will be fetched from metadata. The result may be null. if the metadata fetch is
   * disabled or the metadata has no cover set.
   *
   * @return The audio's cover
   */
  fun fetchCover(): Bitmap? {
    // Null when no cover is set or found; otherwise whatever bitmap the ImageSource yields.
    return fetchCoverImageSource()?.bitmap
  }

  companion object {
    /**
     * Mutable global switch shared by every instance; changing it affects all later title, artist
     * and duration fetches.
     */
    @JvmField
    var FETCH_ARTISTS_FROM_METADATA = true

    @JvmField
    var FETCH_THUMBNAIL_FROM_METADATA = true

    @JvmField
    val CREATOR: Parcelable.Creator<AudioTrackAsset> =
      object : Parcelable.Creator<AudioTrackAsset> {
        override fun createFromParcel(`in`: Parcel): AudioTrackAsset {
          return AudioTrackAsset(`in`)
        }

        override fun newArray(size: Int): Array<AudioTrackAsset?> {
          return arrayOfNulls(size)
        }
      }

    /**
     * Note: this does not copy any asset. Only the reference to the AudioSource gets
     * passed.
     *
     * Note: the AudioSource must valid while AudioTrackAsset in still in use.
     *
     * @param id                The unique identifier of this an asset.
     * @param audioSource       the AudioSource this asset represents.
     */
    @JvmStatic
    fun createTemporaryAsset(assetLoadResult: AssetLoadResult?,
      id: String,
      audioSource: AudioSource,
      title: String?,
      artist: String?,
      durationInSeconds: Int,
      cover: ImageSource?): AudioTrackAsset {
      val asset = AudioTrackAsset(id, audioSource, title, artist, durationInSeconds, cover)
      // The asset is only flagged; assetLoadResult is not stored, and resolver stays null.
      asset.flagAsTemporary(assetLoadResult)
      return asset
    }

    /**
     * Note: this does not copy any asset. Only the reference to the AudioSource gets
     * passed.
     *
     * Note: the AudioSource must valid while AudioTrackAsset in still in use.
     *
     * @param audioSource       the AudioSource this asset represents.
     */
    @JvmStatic
    fun createTemporaryAsset(assetLoadResult: AssetLoadResult?,
      audioSource: AudioSource,
      title: String?,
      artist: String?,
      durationInSeconds: Int,
      cover: ImageSource?): AudioTrackAsset {
      // Each call generates a new random id, so repeated calls for one source give distinct
      // assets.
      return createTemporaryAsset(assetLoadResult,
        "imgly_audio_unknown_${UUID.randomUUID()}",
        audioSource, title, artist, durationInSeconds, cover)
    }
  }
}
