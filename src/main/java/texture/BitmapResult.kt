package texture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import app.geometry.MultiRect

/**
 * Stand-in for a GL frame buffer texture (the editor's GL renderer is not part of this build): a
 * texture whose Bitmap is drawn into while it records, and read back.
 */
open class BitmapResult @JvmOverloads constructor(width: Int = 1, height: Int = 1) : ImageResult() {
    private var canvas: Canvas? = null
    /**
     * Linear by default, so bitmaps are smoothed when scaled.
     */
    private var filter = android.opengl.GLES20.GL_LINEAR

    /** The handle GL binds this frame buffer by. */
    val frameBufferHandle: Int
        get() = textureId

    /** Reads the pixels of this texture back, as GL reads a frame buffer into a pixel buffer. */
    val pixelBuffer = PixelBuffer()

    init {
        changeSize(width, height)
    }

    /** The texture filter: [android.opengl.GLES20.GL_NEAREST] or [android.opengl.GLES20.GL_LINEAR]. */
    fun setFilter(filter: Int) {
        this.filter = filter
    }

    fun setTextureParameters(filter: Int, wrap: Int) {
        setFilter(filter)
    }

    /**
     * A new Paint is made on each read; only GL_NEAREST turns bitmap filtering off.
     */
    internal val paint: Paint
        get() = Paint().apply { isFilterBitmap = filter != android.opengl.GLES20.GL_NEAREST }

    /** Sets the size; the content is lost when it changes. */
    fun changeSize(width: Int, height: Int) {
        // Sizes below 1 become 1, since a Bitmap can't be 0 pixels wide or high.
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        val current = bitmap
        // The same size keeps the bitmap and its pixels. A new bitmap drops the canvas, which drew
        // into the old one.
        if (current == null || current.width != w || current.height != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            canvas = null
        }
    }

    /** The texture as the frame buffer that the following draws go to. */
    @JvmOverloads
    fun startRecord(clear: Boolean = true, clearColor: Int = Color.TRANSPARENT) {
        val canvas = Canvas(bitmap!!).also { this.canvas = it }
        // SRC replaces every pixel, alpha included, so a transparent clear really empties the
        // bitmap.
        if (clear) canvas.drawColor(clearColor, PorterDuff.Mode.SRC)
        // Pushed onto this thread's list, so current() returns the texture started last.
        recording.get().add(this)
    }

    fun stopRecord() {
        // Removes the first entry of this texture wherever it sits, not only from the end.
        recording.get().remove(this)
    }

    /** Records what [block] draws. */
    fun use(block: () -> Unit) {
        // Not cleared, so block draws over the content already there.
        startRecord(false)
        try {
            block()
        } finally {
            stopRecord()
        }
    }

    /**
     * Made on demand, so draws work without startRecord.
     */
    internal fun recordCanvas(): Canvas = canvas ?: Canvas(bitmap!!).also { canvas = it }

    /** Takes over the size and content of [source]. */
    fun attachSource(source: ImageResult) {
        changeSize(source.getWidth(), source.getHeight())
        drawTexture(source)
    }

    /** Replaces the content by [texture], scaled to fill it. */
    fun drawTexture(texture: ImageResult) {
        // If texture has no bitmap, the content is left as it is.
        val source = texture.bitmap ?: return
        val canvas = recordCanvas()
        // Cleared first, so the old content doesn't show through transparent parts of the source.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC)
        canvas.drawBitmap(source, null, RectF(0f, 0f, getWidth().toFloat(), getHeight().toFloat()), paint)
    }

    /** Replaces the content by the [region] (in its pixels) of [texture], on [backgroundColor] where the region leaves it. */
    fun drawTexture(texture: ImageResult, region: MultiRect, backgroundColor: Int) {
        val canvas = recordCanvas()
        // Cleared to backgroundColor even when texture has no bitmap.
        canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC)
        val source = texture.bitmap ?: return
        // For example, a 400-wide texture and a region from 100 to 300 give scaleX 2, so the
        // source's left edge lands at -200.
        val scaleX = getWidth() / region.width()
        val scaleY = getHeight() / region.height()
        canvas.drawBitmap(source, null, RectF(-region.left * scaleX, -region.top * scaleY,
            (source.width - region.left) * scaleX, (source.height - region.top) * scaleY), paint)
    }

    /** Resizes to [width] x [height] and replaces the content by [texture]. */
    fun drawTexture(texture: ImageResult, width: Int, height: Int) {
        changeSize(width, height)
        drawTexture(texture)
    }

    /** Draws this texture into the [region] (in [width] x [height] pixels of [target]) of [target]. */
    fun drawTo(target: ImageResult, region: MultiRect, width: Int, height: Int) {
        val source = bitmap ?: return
        // Nothing is drawn when the target has no bitmap or its bitmap is immutable.
        val targetBitmap = target.bitmap?.takeIf { it.isMutable } ?: return
        // region is in width x height units, and sx maps them to target pixels. For example, a
        // target 1000 wide with width 500 gives 2.
        val sx = target.getWidth() / width.toFloat()
        val sy = target.getHeight() / height.toFloat()
        Canvas(targetBitmap).drawBitmap(
            source, null,
            RectF(region.left * sx, region.top * sy, region.right * sx, region.bottom * sy), paint
        )
    }

    /**
     * A copy, so later draws don't change the bitmap handed out.
     */
    fun readBitmap(): Bitmap = bitmap!!.copy(Bitmap.Config.ARGB_8888, false)

    /** A part of the content; y counts from the bottom, as GL does. */
    fun crop(x: Int, y: Int, width: Int, height: Int): Bitmap {
        val source = bitmap!!
        // Turns the rows to count from the top. With height 100, y 10 and height 20, the rows run
        // from 70 to 90.
        val rect = Rect(x, source.height - y - height, x + width, source.height - y)
        rect.intersect(0, 0, source.width, source.height)
        // Clipped to the bitmap; a width or height of 0 becomes 1.
        return Bitmap.createBitmap(source, rect.left, rect.top, rect.width().coerceAtLeast(1), rect.height().coerceAtLeast(1))
    }

    fun readPixels(): Pixels = Pixels(bitmap!!)

    class Pixels(private val bitmap: Bitmap) {
        fun pixels(): IntArray = IntArray(bitmap.width * bitmap.height).also {
            bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        }
    }

    inner class PixelBuffer {
        /** Makes the pixels of [width] x [height] of this texture the ones [PixelBuffer.read] hands out. */
        fun startRead(width: Int, height: Int) {
            // The size is taken from the top-left corner and must fit inside the bitmap.
            reading = Bitmap.createBitmap(bitmap!!, 0, 0, width, height)
        }

        fun endRead() {
            reading = null
        }
    }

    /**
     * reading is shared by all instances and threads; volatile makes a new value visible to other
     * threads.
     */
    companion object {
        /**
         * One list per thread, so recording on one thread doesn't change what current() returns on
         * another.
         */
        private val recording = ThreadLocal.withInitial { ArrayList<BitmapResult>() }

        /** The pixels the last [PixelBuffer.startRead] made readable, until [PixelBuffer.endRead]. */
        @JvmStatic
        @Volatile
        var reading: Bitmap? = null
            private set

        /** The frame buffer that draws of this thread go to, or null. */
        @JvmStatic
        fun current(): BitmapResult? = recording.get().lastOrNull()
    }
}
