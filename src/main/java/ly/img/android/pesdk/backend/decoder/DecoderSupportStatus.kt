package ly.img.android.pesdk.backend.decoder

/**
 * How far a decoder got with its source: the container, the codec, decoding.
 */
enum class DecoderSupportStatus {
    /**
     * Not yet known. The other values go from container, to codec, to actual decoding.
     */
    UNKNOWN,
    CONTAINER_UNSUPPORTED,
    CODEC_SUPPORTED,
    CODEC_UNSUPPORTED,
    DECODING_SUPPORTED,
    DECODING_UNSUPPORTED,
    DECODING_CRASHED
}
