package ly.img.android.opengl.programs

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.opengl.canvas.GlProgram

/**
 * Stand-in for the GL program that lays out an export tile for the JPEG encoder (the editor's GL
 * renderer is not part of this build): the tile is drawn transposed (its rows become columns), the
 * order in which the JPEG encoder stand-in reads the frame buffer back. The pixels stay RGB.
 */
class GlProgramShiftOrderAndConvertToYUV : GlProgram(null, null) {
    override fun drawStandIn(target: Canvas, source: Rect, destination: RectF) {
        val bitmap = texture(0)?.bitmap ?: return
        val transpose = Matrix().apply {
            // (x, y) of the tile goes to (y, x) of the destination
            setValues(floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f))
            // After transposing, the tile is bitmap.height wide. A 100x50 tile drawn into a 50x100
            // destination scales by 1 on both axes.
            postScale(destination.width() / bitmap.height, destination.height() / bitmap.width)
            postTranslate(destination.left, destination.top)
        }
        target.drawBitmap(bitmap, transpose, paint)
    }
}
