/*
 * Contract for a media source that either passes raw data chunks to a callback or fills
 * caller-supplied buffers with sample data and codec buffer info. Its stream is described by a
 * MediaFormat, and release frees what it holds.
 */
package ly.img.android.pesdk.backend.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface MediaDecoder {
    boolean pullNextRawData(Function2<BufferInfo, byte[], Unit> data);

    ByteBuffer createSampleBuffer();

    MediaFormat streamingFormat();

    void pullNextSampleData(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void release();
}
