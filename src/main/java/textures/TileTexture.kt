package textures

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.RectF
import app.geometry.MultiRect
import ly.img.android.pesdk.backend.decoder.ImageSource
import texture.BitmapResult
import kotlin.math.floor
import kotlin.math.max

/**
 * Stand-in for the GL texture that holds a large source image in tiles (the editor's GL renderer is
 * not part of this build): it decodes the requested region of the source, at the sample size the
 * target needs, and draws it into a frame buffer texture.
 */
class TileTexture {
    /**
     * Volatile so a source set on another thread is seen by the next draw.
     */
    @Volatile
    private var source: ImageSource? = null
    private var changeAction: (() -> Unit)? = null

    fun setChangeAction(action: () -> Unit) {
        changeAction = action
    }

    fun setSource(source: ImageSource, isExport: Boolean) {
        this.source = source
        changeAction?.invoke()
    }

    /** True once a source with a size is set. */
    fun isReady(): Boolean = source?.size?.isZero == false

    /**
     * Draws [region] of the source into the whole of [target]. The region lies in the space that
     * [transformation] maps the image pixels into (the image pixels themselves when it is null).
     * @return false if there is nothing to draw yet
     */
    fun draw(region: MultiRect, target: BitmapResult, isPreview: Boolean, transformation: Matrix? = null): Boolean {
        val source = source ?: return false
        val size = source.size
        // Returns before clearing, so the target keeps its old pixels in these cases.
        if (size.isZero || region.width() <= 0 || region.height() <= 0) return false
        // Target pixels per region unit. For example, a 2000-wide region drawn into a 500-wide
        // target gives 0.25.
        val scaleX = target.width / region.width()
        val scaleY = target.height / region.height()
        // The larger scale decides, so neither axis is decoded too coarse. 0.25 gives 4, 0.3 gives
        // 3, and 1 or more gives 1.
        val sample = max(1, floor(1f / max(scaleX, scaleY)).toInt())
        val inImage = MultiRect.obtain(region)
        Matrix().also { transformation?.invert(it) }.mapRect(inImage)
        inImage.intersect(0f, 0f, size.width.toFloat(), size.height.toFloat())
        val canvas = target.recordCanvas()
        // SRC writes transparent outright, so parts outside the image, or a failed decode, leave
        // nothing of the last frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC)
        if (!inImage.isEmpty) {
            val bitmap = source.getBitmap(inImage, sample)
            if (bitmap != null) {
                // bitmap pixels -> image pixels -> the region's space -> target pixels
                val matrix = Matrix()
                // The decoded bitmap may be smaller than inImage by the sample factor; FILL
                // stretches it back over inImage.
                matrix.setRectToRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), inImage, Matrix.ScaleToFit.FILL)
                transformation?.let { matrix.postConcat(it) }
                matrix.postTranslate(-region.left, -region.top)
                matrix.postScale(scaleX, scaleY)
                canvas.drawBitmap(bitmap, matrix, target.paint)
            }
        }
        inImage.recycle()
        // True also when nothing was decoded; the target is then only cleared.
        return true
    }
}
