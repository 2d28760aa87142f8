/*
 * Renders a drawable built by reflection from a supplied class into ARGB bitmaps, either whole or
 * as a cropped slice, at a given sample level. Each getBitmap variant reduces its arguments to an
 * optional slice plus a scale for drawAsBitmap, which has the lazily created drawInstance draw
 * onto a scaled canvas. That instance is shared across calls until invalidate resets it, and its
 * size answers decodeSize. When construction fails, a placeholder describing the failure is drawn
 * instead.
 */
package ly.img.android.pesdk.backend.decoder.vector

import context.AppContext
import geometry.ImageSize
import app.geometry.MultiRect
import app.media.DecodeOptions
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.Log
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.utils.DebugInfo
import ly.img.android.pesdk.utils.EmptyBitmapProvider
import ly.img.android.pesdk.utils.ResettableLazy
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Uses a Class to create a instance of CanvasDecoder.Drawable and draws it if requested
 */
open class CanvasDecoder(
    context: Context,
    private var drawClass: Class<out CanvasDecoderDrawable>,
    private var metadata: Map<String, String>? = null
) : Decoder() {
    /**
     * Held weakly so the decoder does not keep the context alive; constructors therefore receive
     * null once it has been collected.
     */
    private val contextValue = WeakReference(context)

    /**
     * Placeholder used when reflection fails: a 1024×1024 black square with three centered white
     * lines. The first baseline is placed at 512 − 1.5 × line height so the lines straddle the
     * middle; a height of 120 gives baselines 332, 452 and 572.
     */
    private val brokenDrawable = object : CanvasDecoderDrawable(context) {
        override fun calculateSize(): ImageSize {
            return ImageSize(1024, 1024)
        }

        override fun draw(canvas: Canvas) {
            TextPaint().apply {
                color = Color.BLACK
                textSize = 100f
                textAlign = Paint.Align.CENTER
                canvas.drawRect(0f, 0f, 1024f, 1024f, this)
                color = Color.WHITE
                val height = fontMetrics.run { bottom - top }
                val y = 512f - 1.5f * height
                canvas.drawText("Can't create Class", 512f, y, this)
                canvas.drawText("this could be a", 512f, y + height, this)
                canvas.drawText("Proguard/R8 Issue", 512f, y + height + height, this)
            }

        }
    }

    /**
     * Constructors are tried in order: (Context, Map) with the metadata, then (Context), then the
     * no-arg one. A NoSuchMethodException moves on to the next attempt. Any other exception from
     * the first two attempts ends the search with brokenDrawable, such as one thrown inside a
     * constructor, and so does an InstantiationException from the no-arg constructor.
     */
    @Suppress("UNCHECKED_CAST")
    internal val drawInstance = ResettableLazy {
        try {
            try {
                return@ResettableLazy drawClass.getConstructor(Context::class.java, Map::class.java).newInstance(contextValue.get(), metadata)
            } catch (e: NoSuchMethodException) {
                try {
                    return@ResettableLazy drawClass.getConstructor(Context::class.java).newInstance(contextValue.get())
                } catch (e1: NoSuchMethodException) {
                    // No context constructor, fall back to the no-arg constructor below.
                }
            }
        } catch (e: java.lang.Exception) {
            Log.e("FATAL EXCEPTION", "Can't create CanvasDecoder.Drawable instance, because", e)
            return@ResettableLazy brokenDrawable
        }

        try {
            return@ResettableLazy drawClass.newInstance()
        } catch (e: InstantiationException) {
            Log.e("FATAL EXCEPTION", "\n" + """
                    Can't create new ${drawClass.name}(context),
                    because you need a constructor with the context parameter only OR without any parameter.
                    If you have this constructor this could be a proguard issue.
                 """.trimIndent(), e)
            return@ResettableLazy brokenDrawable
        }

    }

    /**
     * Orientation and options are ignored; the whole drawable is drawn, reduced by the exact
     * sample computed for the requested width and height.
     */
    override fun getBitmap(width: Int, height: Int, orientation: Boolean, options: DecodeOptions?): Bitmap {
        val sample = calculateExactSample(width.toFloat(), height.toFloat(), true)
        return drawAsBitmap(null, sample)
    }


    override fun getBitmap(srcSize: RectF, crop: RectF): Bitmap {
        val slice = calculateImageSlice(srcSize, crop)
        val sample = calculateExactSample(srcSize.width(), srcSize.height(), true)
        // The slice is recycled only after drawing, because drawAsBitmap still reads its bounds.
        return drawAsBitmap(slice, sample).also {
            slice.recycle()
        }
    }

    override fun getBitmap(slice: MultiRect, sample: Int): Bitmap {
        return drawAsBitmap(slice, sample.toFloat())
    }


    /**
     * Bitmap dimensions are the slice, or the full size, divided by scale and rounded, then
     * clamped to at least 1 pixel because a zero-sized bitmap cannot be created. For example, a
     * 1000×600 slice at scale 2 gives a 500×300 bitmap.
     */
    private fun drawAsBitmap(slice: MultiRect?, scale: Float): Bitmap {
        val bitmap: Bitmap
        val canvas: Canvas
        if (slice != null) {
            bitmap = Bitmap.createBitmap(
                (slice.width() / scale).roundToInt().coerceAtLeast(1),
                (slice.height() / scale).roundToInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            canvas = Canvas(bitmap)
            // The translation is applied before the scale, so the slice origin is divided by the
            // scale into bitmap pixels.
            canvas.translate(-slice.left / scale, -slice.top / scale)
        } else {
            bitmap = Bitmap.createBitmap(
                (size.width / scale).roundToInt().coerceAtLeast(1),
                (size.height / scale).roundToInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            canvas = Canvas(bitmap)
        }
        canvas.save()
        val s = 1 / scale
        try {
            canvas.scale(s, s)
            // The drawable draws in its own units, and the 1/scale factor maps them onto the
            // smaller bitmap. A null instance leaves the bitmap blank.
            drawInstance.value?.draw(canvas)
        } finally {
            canvas.restore()
        }
        canvas.setBitmap(null)
        return bitmap
    }

    /**
     * Converts an absolute crop into drawable coordinates by shifting it relative to the source
     * origin and multiplying it by the drawing sample. The caller owns the returned MultiRect and
     * must recycle it.
     */
    protected fun calculateImageSlice(
        src: RectF, areaFull: RectF
    ): MultiRect {
        val sample = calculateExactSample(src.width(), src.height(), true)
        val slice = MultiRect.obtain(areaFull)
        slice.offset(-src.left, -src.top)
        slice.scale(sample)
        return slice
    }


    /**
     * Reading the size may construct the drawable. On the main thread this is logged, and the work
     * runs on a new thread while this call waits on the pending result. Any exception, or a
     * missing instance, yields ImageSize.EMPTY.
     */
    override fun decodeSize(): ImageSize {
        return if (ThreadUtils.isMainThread()) {
            Log.e("CanvasDrawable", "DecodeSize in mainThread not allowed\n${DebugInfo.getStackTraceString()}")
            try {
                val job = ThreadUtils.PendingResult<ImageSize>().apply {
                    reset()
                }
                thread {
                    val value = drawInstance.value
                    job.setResult(value?.size ?: ImageSize.EMPTY)
                }
                job.waitForResult()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                ImageSize.EMPTY
            }
        } else {
            val value = drawInstance.value
            value?.size ?: ImageSize.EMPTY
        }
    }

    override fun getDrawable(): Drawable {
        Log.w("IMGLY", "getDrawable is not implemented for CanvasDecoder.")
        return BitmapDrawable(AppContext.resources, EmptyBitmapProvider.EMPTY)
    }

    /**
     * Drops the cached drawable so the next access builds a fresh one from drawClass, whose lazily
     * cached size is then computed anew.
     */
    open fun invalidate() {
        drawInstance.reset()
        invalidateSize()
    }

    override fun isVector(): Boolean = true

    companion object {
        private val density = AppContext.resources.displayMetrics.density
        private val maxCacheSize = ceil((16384 * density).toDouble() * density).toInt()
    }
}
