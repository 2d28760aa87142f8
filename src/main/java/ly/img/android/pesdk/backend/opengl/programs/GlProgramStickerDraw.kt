package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.opengl.canvas.GlProgram
import texture.BitmapResult

/**
 * Stand-in for the GL program that draws a sprite (the editor's GL renderer is not part of this
 * build): it draws the input image with the sprite's colour matrix applied. The crop area and the
 * colour around it are given as the GL shader takes them; the stand-in cuts the sprite off at the
 * crop through [ly.img.android.opengl.canvas.GlLayerRect] and leaves the pixels outside untouched.
 */
class GlProgramStickerDraw : GlProgram(null, null) {
    private val colorMatrix = ColorMatrix()
    private val stickerPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /** The colour outside the crop area, as red, green, blue and alpha from 0 to 1. */
    var backgroundColor = floatArrayOf(0f, 0f, 0f, 0f)
        private set

    /** Width / height of the frame buffer. */
    var aspectRatio = 1f
        private set

    /** The crop area: centre and size, as parts of the frame buffer's width and height. */
    val cropArea = floatArrayOf(0.5f, 0.5f, 1f, 1f)

    fun setColorMatrix(matrix: ColorMatrix) {
        // The lock keeps a setColorMatrix call from another thread from changing the matrix while
        // a filter is being built from it.
        synchronized(colorMatrix) { colorMatrix.set(matrix) }
    }

    fun setBackgroundColor(rgba: FloatArray) {
        // A copy, so later writes to the caller's array do not change the colour read here.
        backgroundColor = rgba.copyOf()
    }

    fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
    }

    fun setCropArea(centerX: Float, centerY: Float, width: Float, height: Float) {
        cropArea[0] = centerX
        cropArea[1] = centerY
        cropArea[2] = width
        cropArea[3] = height
    }

    override fun drawStandIn(target: Canvas, source: Rect, destination: RectF) {
        // Without a texture in slot 0, or without its bitmap, nothing is drawn.
        val image = texture(0) ?: return
        val bitmap = image.bitmap ?: return
        // Filtering follows the source's own paint when it is a BitmapResult that has one; any
        // other image is drawn filtered.
        stickerPaint.isFilterBitmap = (image as? BitmapResult)?.paint?.isFilterBitmap ?: true
        stickerPaint.colorFilter = synchronized(colorMatrix) { ColorMatrixColorFilter(colorMatrix) }
        target.drawBitmap(bitmap, source, destination, stickerPaint)
    }
}
