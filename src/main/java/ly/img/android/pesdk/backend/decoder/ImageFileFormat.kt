package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoder
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoderDrawable

/**
 * The kind of an image source, and the decoder that reads it.
 */
enum class ImageFileFormat {
    WEBP,
    PNG,
    JPEG,
    XML_DRAWABLE,
    BMP,
    GIF,
    HEIC,
    UNSUPPORTED,
    CANVAS,
    VIDEO,
    AUDIO_COVER;

    /** Formats [BitmapDecoder] reads (a GIF as its first frame). */
    private val isRaster: Boolean
        get() = this == WEBP || this == PNG || this == JPEG || this == BMP || this == GIF || this == HEIC

    /**
     * Non-raster formats, UNSUPPORTED included, get a NullDecoder rather than null.
     */
    fun getDecoder(resources: Resources, resourceId: Int): Decoder =
        if (isRaster) BitmapDecoder(resources, resourceId) else NullDecoder(resources, resourceId)

    fun getDecoder(resources: Resources, uri: Uri): Decoder =
        if (isRaster) BitmapDecoder(resources, uri) else NullDecoder(resources, uri)

    /**
     * These overloads pick the decoder from the source type alone, whatever this format is.
     */
    fun getDecoder(context: Context, drawClass: Class<out CanvasDecoderDrawable>, variant: Int?, metadata: Map<String, String>?): Decoder =
        CanvasDecoder(context, drawClass, metadata)

    /** A frame of the video; [variant] is its time in milliseconds. */
    fun getDecoder(context: Context, videoSource: VideoSource, variant: Int?): Decoder =
        VideoThumbnailDecoder(context, videoSource, (variant ?: 0).toLong())

    fun getDecoder(context: Context, audioSource: AudioSource, variant: Int?): Decoder =
        AudioCoverDecoder(context, audioSource)

    companion object {
        /** Animated GIFs are decoded as their first frame only. */
        @JvmField
        val hasGifDecoder = false
    }
}
