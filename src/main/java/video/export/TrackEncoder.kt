/*
 * Passes the samples of one track to the shared Muxer in one of two ways. readSample copies a
 * MediaDecoder's samples unchanged to the muxer. Otherwise a MediaCodec is fed, either with the
 * decoder's raw data through feedInput and drain or from a surface, and a worker thread runs
 * encodeLoop to write the codec's output. The constructor registers the encoder with the muxer, so
 * every encoder must exist before any track is added. After start(), signalEndOfStream ends the
 * input and requestStop stops the worker and releases the codec and decoder. endOfStream and
 * lastPresentationNs are shared between the loop and readSample.
 */
package video.export

import android.media.MediaCodec
import android.util.Log
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.utils.DecoderThread
import ly.img.android.pesdk.utils.LoopState
import ly.img.android.pesdk.utils.ResettableLazy

internal class TrackEncoder(
    private val muxer: Muxer,
    private val codec: MediaCodec,
    private val startUs: Long = 0L,
    private val endUs: Long = Long.MAX_VALUE,
    private val decoder: MediaDecoder? = null
) : Encoder {
    /**
     * Set once a final sample is written or the codec outputs an end-of-stream buffer. After that,
     * readSample returns -1, feedInput returns false and encodeLoop exits.
     */
    private var endOfStream = false

    /** 当调用 requestStop() 时置为 true，通知编码循环在没有更多输出时退出。 */
    private var stopRequested = false
    private var sampleBuffer: ByteBuffer? = null
    /**
     * Stays -1 until ensureTrackAdded runs or the codec reports its output format.
     */
    private var trackIndex = -1
    private val bufferInfo = MediaCodec.BufferInfo()

    private val outputBuffers = OutputBufferCompat(codec)
    private val inputBufferLazy = lazy { InputBufferCompat(codec) }
    private val inputBuffer: InputBufferCompat get() = inputBufferLazy.value

    /**
     * Stays -1 until the first output. After that it is the output time in ns plus 999. For
     * example, 33,333 µs becomes 33,333,999 ns, and readSample divides this back to 33,333 µs.
     */
    private var lastPresentationNs = -1L

    /**
     * Built on the first access in start(). requestStop checks isInitialized, so stopping an
     * encoder that was never started does nothing.
     */
    private val worker = ResettableLazy {
        DecoderThread("Encoder ${System.nanoTime()}") { loop ->
            encodeLoop(loop)
        }
    }

    init {
        muxer.addEncoder(this)
    }

    /**
     * 读入一帧样本数据并写入 Muxer；如果该帧的时间戳不早于 [targetNs] 或已到流末尾，则标记流结束并返回 -1。
     */
    fun readSample(targetNs: Long): Long {
        val sourceDecoder = decoder ?: return -1
        // Returns 0 while the muxer has not started, so the caller can try again later. It returns
        // -1 when there is no decoder or the stream has ended.
        if (!muxer.isStarted) return 0
        if (endOfStream) return -1

        var isFirst = false

        // The first call creates the buffer and sets isFirst, so the pull loop below skips ahead
        // to a key frame.
        val sampleBuffer = sampleBuffer ?: sourceDecoder.createSampleBuffer().also {
            sampleBuffer = it
            isFirst = true
        }

        // Integer division makes the initial -1 into 0, so at first no sample with a non-negative
        // time is skipped.
        val lastPresentationUs = (lastPresentationNs / 1000L)
        // Skips samples older than the last encoded output, unless a sample carries end-of-stream.
        // For example, with lastPresentationNs at 2,000,999, a sample at 1,980 µs is pulled past.
        do {
            sourceDecoder.pullNextSampleData(sampleBuffer, bufferInfo)
        } while (
            (bufferInfo.presentationTimeUs < lastPresentationUs &&
                    (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) ||
            (isFirst && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0)
        )

        val presentationNs = bufferInfo.presentationTimeUs * 1000L

        // For example, with targetNs 5,000,000 a sample at 4,000 µs gives 4,000,000 ns. That
        // sample is written and 4,000,000 is returned. A later sample or an end sample is written
        // with END_OF_STREAM added, and -1 is returned.
        return if (
            presentationNs < targetNs &&
            (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
        ) {
            try {
                muxer.writeSample(trackIndex, sampleBuffer, bufferInfo)
                presentationNs
            } catch (e: IllegalStateException) {
                throw IllegalStateException()
            }
        } else {
            bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
            endOfStream = true
            try {
                muxer.writeSample(trackIndex, sampleBuffer, bufferInfo)
            } catch (e: IllegalStateException) {
                throw IllegalStateException()
            }
            -1
        }
    }

    /**
     * 在输出时间戳 [targetNs] 之前循环向编码器输入数据；[signalEnd] 为 true 且没有更多数据时通知编码器输入结束。
     */
    fun drain(targetNs: Long, signalEnd: Boolean = false) {
        // Repeats feedInput until it returns false, which happens at the end of the data or at
        // targetNs.
        while (feedInput(targetNs, signalEnd)) { }
    }

    /**
     * 在指定输出时间戳 [targetNs] 前填充编码器
     */
    fun feedInput(targetNs: Long, signalEnd: Boolean): Boolean {
        if (endOfStream) return false
        // Keeps Long.MAX_VALUE when no input buffer is filled, so the result is false.
        var endTimeUs = Long.MAX_VALUE
        val sourceDecoder = decoder ?: return false
        val newInput = sourceDecoder.pullNextRawData { samplerData, rawData ->
            try {
                // Waits up to 500,000 µs for an input buffer. On a timeout the index is negative
                // and this data is not queued.
                val inIndex = codec.dequeueInputBuffer(500_000)
                if (inIndex >= 0) {
                    // fill inputBuffers[inputBufferIndex] with valid data
                    val byteBuffer = inputBuffer.get(inIndex)
                    if (byteBuffer != null) {
                        byteBuffer.clear()
                        byteBuffer.put(rawData)

                        val timeUs = samplerData.presentationTimeUs
                        // Here startUs is divided by 1000 before it is subtracted from a µs time.
                        // With timeUs 2,000 and startUs 1,000,000, strippedTimeUs is 1,000 and
                        // endTimeUs is 1,000,000.
                        val strippedTimeUs = (timeUs - (startUs / 1000L))

                        endTimeUs = (timeUs * 1000L) - startUs

                        // Samples before the start are not queued. Queued times are shifted so
                        // that the start maps to 0.
                        if (strippedTimeUs >= 0) {
                            // A sample at or after endUs gets END_OF_STREAM, so the codec ends its
                            // output there.
                            if (timeUs * 1000L >= endUs) {
                                samplerData.flags = samplerData.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            }

                            codec.queueInputBuffer(inIndex, 0, rawData.size, strippedTimeUs, samplerData.flags)
                        }
                    }
                }
            } catch (e: Exception) {
            }
        } && endTimeUs < targetNs

        // When no more input is ready and signalEnd is set, an empty END_OF_STREAM buffer is
        // queued.
        if (signalEnd && !newInput) {
            codec.queueInputBuffer(codec.dequeueInputBuffer(500_000), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }

        return newInput
    }

    fun signalEndOfStream() {
        if (!endOfStream) {
            try {
                // With a decoder, all remaining raw data is fed before the end is marked. Without
                // one, input comes from a surface, so the codec is told directly.
                if (decoder != null) drain(Long.MAX_VALUE, true) else codec.signalEndOfInputStream()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun start() {
        codec.start()
        worker.value.start()
    }

    fun ensureTrackAdded() {
        try {
            // Adds the track only once. A decoder is required here.
            if (trackIndex < 0) trackIndex = muxer.addTrack(
                decoder!!.streamingFormat()
            )
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
    }

    /**
     * 设置停止标志，结束编码线程后释放编码器资源。
     */
    fun requestStop() {
        if (worker.isInitialized) {
            // encodeLoop reads this flag and stops at the next poll that finds no output.
            stopRequested = true
            // The callback calls finish(false) on the worker and then releases the codec and the
            // decoder.
            worker.destroy {
                it.finish(false)
                releaseResources()
            }
        }
    }

    private fun releaseResources() {
        codec.stop()
        codec.release()
        decoder?.release()
    }

    private fun encodeLoop(loop: LoopState) {
        while (loop.running && !endOfStream) {
            // 等待 Muxer 就绪（所有音轨已添加）后再开始向 MediaMuxer 写输出数据。
            if (!muxer.isStarted && trackIndex != -1) {
                Thread.sleep(1)
                continue
            }

            val outIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            when {
                outIndex >= 0 -> {
                    val outputBuffer = outputBuffers[outIndex]
                        ?: throw RuntimeException("EncoderOutputBuffer $outIndex was null.")

                    lastPresentationNs = bufferInfo.presentationTimeUs * 1000 + 999

                    // Config buffers are not written, because the muxer got that data with the
                    // output format.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        // codec config data 已通过 INFO_OUTPUT_FORMAT_CHANGED 传递给 Muxer
                    } else if (bufferInfo.size != 0) {
                        // Limits the buffer to the valid range. For example, offset 0 and size 512
                        // give a limit of 512.
                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                        muxer.writeSample(trackIndex, outputBuffer, bufferInfo)
                    }

                    // Each dequeued buffer is returned to the codec, whether it was written or
                    // not.
                    codec.releaseOutputBuffer(outIndex, false)

                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        endOfStream = true
                    }
                }

                // MediaCodec.INFO_TRY_AGAIN_LATER -> No output available yet.
                outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // The loop exits only when stop was requested and no output is ready, so
                    // pending output is written first.
                    if (stopRequested) loop.running = false // 优雅退出：已没有待处理输出
                    // 继续轮询，等待更多输出
                }

                // MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> no action necessary
                outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                }

                // The format change adds this track. Once all registered encoders have done so,
                // the muxer starts.
                outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    trackIndex = muxer.addTrack(
                        codec.outputFormat
                    )
                }

                else -> Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $outIndex")
            }
        }
    }

    companion object

}
