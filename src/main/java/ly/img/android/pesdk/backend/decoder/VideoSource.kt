package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import context.AppContext
import extensions.getIntOrDefault
import extensions.getLongOrDefault
import extensions.setExtractorSource
import extensions.setRetrieverSource
import geometry.ImageSize
import ly.img.android.pesdk.utils.TempFileUtils
import ly.img.android.pesdk.utils.UriUtils
import kotlin.math.roundToLong

/**
 * A video, from a raw resource or an uri, and the format of its video track.
 */
class VideoSource private constructor(val resourceId: Int, val uri: Uri?) : Parcelable {

    /** The format of the video track. */
    class FormatInfo(val size: ImageSize, val rotation: Int, val frameRate: Int, val durationInNano: Long) {
        /** The size as the video is shown, with its rotation applied. */
        val rotatedSize: ImageSize
            get() = if (rotation % 180 == 0) size else ImageSize(size.height, size.width)
    }

    /**
     * Cached after the first successful read, and volatile so other threads see it. Two threads
     * may both read the file before one stores it.
     */
    @Volatile
    private var formatInfo: FormatInfo? = null

    enum class SOURCE_TYPE { RESOURCE, URI, EMPTY }

    /** Where the video comes from; an EMPTY source has no video. */
    val sourceType: SOURCE_TYPE
        get() = if (hasResourceId()) SOURCE_TYPE.RESOURCE else if (uri != null) SOURCE_TYPE.URI else SOURCE_TYPE.EMPTY

    /**
     * Resource id 0 means no resource, since Android never assigns id 0.
     */
    fun hasResourceId() = resourceId != 0

    /** The bit rate of the video in bits per second, or -1 if it is unknown. */
    fun fetchBitrate(): Int = try {
        val retriever = createMetadataRetriever()
        try {
            // A missing or non-numeric bitrate gives -1, the same as a failure to open the source.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull() ?: -1
        } finally {
            // Released in finally, because the retriever holds a native decoder until then.
            retriever.release()
        }
    } catch (e: Exception) {
        -1
    }

    /** The format of the video track, or null if the source has none or can't be read. */
    fun fetchFormatInfo(): FormatInfo? {
        // Only a found format is cached. A failed or trackless read is tried again on the next
        // call.
        formatInfo?.let { return it }
        val extractor = try {
            createExtractor()
        } catch (e: Exception) {
            // A source that can't be opened gives null, and nothing is cached.
            return null
        }
        // The first track with a video/ mime type is used. Missing rotation means 0, a missing
        // frame rate 30, and a missing duration 0. MediaFormat gives the duration in microseconds,
        // hence the * 1000. A missing width or height throws and gives null.
        return try {
            (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                ?.let { format ->
                    FormatInfo(
                        size = ImageSize(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)),
                        rotation = format.getIntOrDefault("rotation-degrees", 0),
                        frameRate = format.getIntOrDefault(MediaFormat.KEY_FRAME_RATE, 30),
                        durationInNano = format.getLongOrDefault(MediaFormat.KEY_DURATION, 0L) * 1000
                    )
                }?.also { formatInfo = it }
        } catch (e: Exception) {
            null
        } finally {
            // The extractor is released on every path, whether or not a format was found.
            extractor.release()
        }
    }

    /** An extractor reading this source. */
    fun createExtractor(): MediaExtractor = MediaExtractor().apply {
        if (hasResourceId()) {
            setExtractorSource(AppContext.resources.openRawResourceFd(resourceId))
        } else {
            // An EMPTY source throws NullPointerException here. fetchFormatInfo and fetchBitrate
            // catch it and return their fallback.
            val resolved = TempFileUtils.resolveUri(uri!!)
            if (UriUtils.isAssetUri(resolved)) {
                // Throws if the asset can't be opened.
                setExtractorSource(UriUtils.openAssetFileDescriptor(resolved)!!)
            } else {
                // Other uris go through the content resolver of the app context.
                setDataSource(AppContext.context, resolved, null)
            }
        }
    }

    /** A retriever reading this source. */
    fun createMetadataRetriever(): MediaMetadataRetriever = MediaMetadataRetriever().apply {
        if (hasResourceId()) {
            setRetrieverSource(AppContext.resources.openRawResourceFd(resourceId))
        } else {
            val resolved = TempFileUtils.resolveUri(uri!!)
            if (UriUtils.isAssetUri(resolved)) {
                setRetrieverSource(UriUtils.openAssetFileDescriptor(resolved)!!)
            } else {
                setDataSource(AppContext.context, resolved)
            }
        }
    }

    /**
     * Equal when both id and uri match. This is what lets GlVideoTexture keep its decoder for an
     * equal source.
     */
    override fun equals(other: Any?) = other is VideoSource && other.resourceId == resourceId && other.uri == uri

    /**
     * Consistent with equals: the same id and uri always give the same hash.
     */
    override fun hashCode() = 31 * resourceId + (uri?.hashCode() ?: 0)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resourceId)
        // Written as resourceId, then uri. createFromParcel must read them in the same order.
        dest.writeParcelable(TempFileUtils.toParcelUri(uri), flags)
    }

    companion object {
        /**
         * Id 0 marks this as a uri source.
         */
        @JvmStatic
        fun create(uri: Uri) = VideoSource(0, uri)

        @JvmStatic
        fun create(resourceId: Int) = VideoSource(resourceId, null)

        /** How long [frames] frames last at [frameRate] frames per second, in nanoseconds. */
        @JvmStatic
        fun framesDurationInNano(frames: Int, frameRate: Double): Long = (frames * 1_000_000_000.0 / frameRate).roundToLong()

        /** The number of the frame shown at [durationInNano] at [frameRate] frames per second. */
        @JvmStatic
        fun durationInNanoToFrame(durationInNano: Long, frameRate: Double): Int = (durationInNano * frameRate / 1_000_000_000.0).toInt()

        /** [durationInNano] moved back to the start of the frame shown then. */
        @JvmStatic
        fun durationSnapToFrame(durationInNano: Long, frameRate: Double): Long =
            framesDurationInNano(durationInNanoToFrame(durationInNano, frameRate), frameRate)

        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoSource> {
            // Reads resourceId, then the uri, in the order writeToParcel writes them.
            override fun createFromParcel(source: Parcel) =
                VideoSource(source.readInt(), TempFileUtils.fromParcelUri(source.readParcelable(Uri::class.java.classLoader)))

            override fun newArray(size: Int) = arrayOfNulls<VideoSource>(size)
        }
    }
}
