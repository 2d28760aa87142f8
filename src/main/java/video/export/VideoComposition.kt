/*
 * Draws GL textures into a video encoder's input surface and muxes the encoded video, with
 * optional audio, into outputUri. The init block creates the Muxer, gets the codec and the final
 * size from VideoEncoderConfig, and wraps the codec in an EGL surface. It then creates the video
 * TrackEncoder and, unless skipAudio is set, an AudioExporter that shares the muxer, sets the
 * orientation hint and starts both. For each frame, renderFrame advances the audio to the frame
 * time, draws the texture, rotating it when the orientation is not 0, then stamps and swaps the
 * surface. stop ends both inputs, stops the encoders, finishes the muxer and releases the surface.
 */
package video.export

import android.media.AudioFormat
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.opengl.GLES20
import app.geometry.MultiRect
import encoder.VideoEncoderConfig
import texture.ImageResult
import java.io.IOException
import kotlin.math.roundToLong
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.canvas.GlRenderThread
import ly.img.android.opengl.canvas.GlViewport
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import media.AudioConfig
import programs.GlProgramShapeDraw as TextureProgram
import app.geometry.PooledMatrix

/**
 * 视频合成类
 *
 */
internal class VideoComposition(

    private val stateHandler: StateHandler,

    /**
     * 视频的输出文件
     */
    private val outputUri: Uri,

    /**
     * 视频的帧宽度 (可修改, 根据实际情况更改)
     */
    private var width: Int = 1280,

    /**
     * 视频的高度 (可修改, 根据实际情况更改)
     */
    private var height: Int = 720,

    /**
     * 视频的帧率
     */
    private val frameRate: Int = 60,

    /**
     * 视频的比特率（决定图像质量）
     */
    private val bitRate: Int,

    /**
     * 编码的格式，*  H.263: video/3gpp*   * H.264 AVC: video/avc*   * H.264 MVC: video/avc*   * H.265 HEVC: video/hevc*   * MPEG-2: video/mpeg2*   * MPEG-4: video/mp4v-es*   * VP8: video/x-vnd.on2.vp8*   * VP9: video/x-vnd.on2.vp9
     */
    private val mimeType: String = "video/avc",

    /**
     * MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
     */
    private val outputFormat: Int = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,

    private val startUs: Long,
    private val endUs: Long,
    private val rotation: Int = 2,
    private val skipAudio: Boolean = false,
    private val fastTrim: Boolean = true

) : Composition {

    /**
     * The GL program, viewport and layer below are read and replaced through GlRenderThread.Holder
     * objects, and initGl replaces all three.
     */
    private val glProgramState = GlRenderThread.Holder { TextureProgram() }


    /**
     * true=视频合成完成
     */
    private var finished = false
        private set
    private var glProgram: TextureProgram
        get() = glProgramState.get()
        private set(value) = glProgramState.set(value)


    private val _canvasState = GlRenderThread.Holder { GlViewport() }
    private var canvasState: GlViewport
        get() = _canvasState.get()
        private set(value) = _canvasState.set(value)

    private val _canvas = GlRenderThread.Holder { GlLayerRect() }
    private var canvas: GlLayerRect
        get() = _canvas.get()
        private set(value) = _canvas.set(value)



    /**
     * 音频导出使用的音轨格式描述。
     */
    private val audioFormat = MediaFormat().apply {
        // MIME 类型指定音频编码格式。
        setString(
            MediaFormat.KEY_MIME,
            MediaFormat.MIMETYPE_AUDIO_AAC
        )
        // 采样率（Hz）。
        setInteger(
            MediaFormat.KEY_SAMPLE_RATE,
            44100
        )
        // 声道数（2 = 立体声）。
        setInteger(
            MediaFormat.KEY_CHANNEL_COUNT,
            2
        )
        // 声道布局掩码：左声道(4) | 右声道(8) = AUDIO_CHANNEL_OUT_STEREO。
        setInteger(
            MediaFormat.KEY_CHANNEL_MASK,
            AudioFormat.CHANNEL_OUT_FRONT_LEFT or AudioFormat.CHANNEL_OUT_FRONT_RIGHT // 12
        )
        // 编码目标比特率（bps）。
        setInteger(
            MediaFormat.KEY_BIT_RATE,
            128 * 1000
        )
    }

    /**
     * The time passed to the surface for the last frame. getCurrentTimeUs reports it until stop()
     * runs.
     */
    private var presentationUs = 0L

    /**
     * 已写入的视频帧数量
     */
    private var frameCount = 0

    /**
     * 音频导出器（用于读取和写入音频数据）
     */
    private val audioExporter: AudioExporter?

    /**
     * 用于向 MediaMuxer 写入最终输出文件的对象。
     */
    private val muxer: Muxer

    /**
     * 编码器配置给出的旋转角度，同时作为 MediaMuxer 的方向提示。
     */
    private val orientation: Int

    /**
     * EGL 输入表面，MediaCodec 编码器从该表面获取待编码的视频帧数据（通过 GPU 离屏渲染）。
     */
    private val inputSurface: EglWindowSurface

    /**
     * 管理视频 MediaCodec 编码器输出的对象。
     */
    private val videoTrackEncoder: TrackEncoder

    /**
     * 配置 MediaMuxer 的所有资源。
     *
     * 1. 实例化用于写入数据的 MediaMuxer
     * 2. 使用 VideoEncoderConfig 配置视频编码器
     * 3. 配置 TrackEncoder
     * 4. 启动编码器
     */
    init {

        /**
         * ① 配置 muxer
         */
        try {
            // The muxer is created first, because both encoders register with it in their
            // constructors.
            muxer = Muxer(outputUri, outputFormat)
        } catch (e: IOException) {
            throw RuntimeException("MediaMuxer creation failed", e)
        }

        /**
         * ② 构建 MediaCodec 并配置尺寸、帧率等信息
         */
        val config = VideoEncoderConfig.create(
            width, height, bitRate, frameRate,
            rotation, mimeType, fastTrim
        )

        val videoEncoder = config.codec()
        // The config may change the requested size, so the fields and the viewport take the size
        // it returns.
        width = config.width()
        height = config.height()
        canvasState.set(0, 0, config.width(), config.height())

        /**
         * ③ 创建编码器的输入表面
         */
        inputSurface = EglWindowSurface(videoEncoder)


        /**
         * ④ 创建编码器，可选的音频导出器
         */
        videoTrackEncoder = TrackEncoder(muxer, videoEncoder, startUs, endUs)

        // Both encoders are created before either starts, so the muxer's encoder count is complete
        // before any track is added.
        audioExporter = if (!skipAudio) {
            AudioExporter(stateHandler, muxer, AudioConfig(audioFormat), startUs, endUs)
        } else null

        /**
         * ⑤ 获取旋转角度
         */
        orientation = config.orientation()

        /**
         * ⑥ 设置Muxer方向
         */
        muxer.setOrientation(orientation)

        // The orientation hint has already been set. The muxer only starts later, once the
        // encoders add their tracks, and MediaMuxer needs the hint before start.
        videoTrackEncoder.start()
        audioExporter?.start()
    }

    /**
     * 重新创建 GL 程序、画布状态和画布。
     */
    fun initGl() {
        glProgram = TextureProgram()
        canvasState = GlViewport()
        canvas = GlLayerRect()
    }

    /** 不支持快速裁剪，总是抛出异常。 */
    fun fastTrim(): Nothing = throw IllegalAccessException("Video Composition do not support fast trim.")

    override fun renderFrame(texture: ImageResult, presentationUs: Long) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        GLES20.glClear(
            GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT
        )

        var future = presentationUs
        if (future < 0) {
            // With frameRate 60 and frameCount 3, this gives 1e9 / 60 × 3 = 50,000,000.
            future = ((1000L * 1000L * 1000L.toFloat() / frameRate) * frameCount).roundToLong()
        }
        this.presentationUs = future


        // Audio is encoded up to this frame's time before the frame is submitted.
        audioExporter?.encodeUntil(this.presentationUs)


        // Orientation 0 draws the texture as it is. Otherwise the unit rectangle is rotated by
        // minus the orientation around (0.5, 0.5), so 90 gives -90 degrees.
        if (orientation == 0) {
            glProgram.use()
            glProgram.setImage(texture)
            glProgram.draw()
        } else {

            val rect = MultiRect.obtain(0, 0, 1, 1)
            canvas.setShape(rect, PooledMatrix.obtain().also { it.setRotate(-orientation.toFloat(), 0.5f, 0.5f) }, rect)
            canvas.enable(glProgram)
            glProgram.setImage(texture)
            canvas.draw()
            canvas.disable()
        }

        // The time must be set before swapBuffers, which hands the frame to the encoder.
        inputSurface.setPresentationTime(this.presentationUs)
        frameCount++
        inputSurface.swapBuffers()

    }

    override fun getDuration(): Long = fastTrim()

    override fun isFinished(): Boolean = finished

    override fun getCurrentTimeUs(): Long = if (finished) -1 else presentationUs


    /**
     * 通知编码输入结束并释放所有资源。
     */
    override fun stop() {
        // Ending input before releaseAll lets each encoder write its pending output before its
        // loop stops.
        videoTrackEncoder.signalEndOfStream()
        audioExporter?.signalEndOfStream()
        releaseAll()
        finished = true
    }

    override fun resume() {
        // Makes the encoder surface current and enables the viewport, so that the frames which
        // follow draw into the encoder. pause() undoes both.
        inputSurface.makeCurrent()
        canvasState.enable()
    }

    override fun pause() {
        inputSurface.finishRendering()
        canvasState.disable()
    }

    private fun releaseAll() {
        videoTrackEncoder.requestStop()
        audioExporter?.requestStop()
        // The muxer is finished only after both encoders have stopped, so no sample is written
        // after stop.
        muxer.finishMuxing()
        inputSurface.release()
    }

    companion object

}
