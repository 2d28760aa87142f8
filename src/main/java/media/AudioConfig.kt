package media

import android.media.MediaFormat

/** The format an audio track is encoded in. */
class AudioConfig(val format: MediaFormat) {
    /**
     * Throws a NullPointerException when the format has no mime type.
     */
    val mimeType: String
        get() = format.getString(MediaFormat.KEY_MIME)!!

    val sampleRate: Int
        get() = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)

    val channelCount: Int
        get() = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
}
