package ly.img.android.pesdk.backend.decoder

/**
 * Where a piece of decoded data lies in its buffer and when it plays, as in MediaCodec.BufferInfo.
 */
interface BufferInfo {
    /**
     * offset and size count bytes in the buffer. presentationTimeUs is in microseconds.
     */
    var offset: Int
    var size: Int
    var flags: Int
    var presentationTimeUs: Long
}
