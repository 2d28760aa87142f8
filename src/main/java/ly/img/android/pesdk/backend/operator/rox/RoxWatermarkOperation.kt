/*
 * The watermark bitmap is cached in image and its place in image coordinates in watermarkRect.
 * updateImage clears the cache and updatePosition empties the rect, and both flag the operation
 * dirty, so the next render reloads or re-places it. Each render maps the rect into the pixels of
 * the requested region and draws the bitmap over the source in a frame buffer. Without a watermark
 * bitmap, the source passes through.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.graphics.RectF
import app.geometry.MultiRect
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import render.request.RenderRequest
import texture.BitmapResult
import texture.ImageResult
import kotlin.math.min

/**
 * Draws the watermark of [WatermarkSettings] into a corner (or the centre) of the cropped image: its
 * longer side [WatermarkSettings.getSize] and its distance to the borders [WatermarkSettings.getInset]
 * of the crop's shorter side.
 */
class RoxWatermarkOperation : RoxGlOperation() {
    private val watermarkSettings by lazy { stateHandler.getStateModel(WatermarkSettings::class.java) }
    private val transformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val frameBuffer by SetupInit { BitmapResult() }
    private var image: Bitmap? = null
    private val watermarkRect = RectF()

    /** The watermark image changed. */
    fun updateImage() {
        image = null
        flagAsDirty()
    }

    fun updateSize() = updatePosition()

    /** Alignment or inset changed. */
    fun updatePosition() {
        watermarkRect.setEmpty()
        flagAsDirty()
    }

    override fun doOperation(requested: RenderRequest): ImageResult? {
        val source = sourceTextureAsRequested(requested)
        // The cached bitmap comes first, then the one from the settings, which is cached here;
        // with neither, the source is returned.
        val watermark = image ?: watermarkSettings.image?.bitmap?.also { image = it } ?: return source
        // An empty rect, as set by updatePosition, means the placement has to be computed again
        // from the current crop.
        if (watermarkRect.isEmpty) placeWatermark(watermark)
        val region = requested.region
        // Image units to texture pixels. For example, a region 1000 wide rendered into a 500 wide
        // source gives scaleX 0.5, and a watermark left of 600 with region.left 200 lands at (600
        // - 200) * 0.5 = 200.
        val scaleX = source.width / region.width()
        val scaleY = source.height / region.height()
        frameBuffer.attachSource(source)
        frameBuffer.startRecord(false, 0)
        try {
            frameBuffer.recordCanvas().drawBitmap(
                watermark, null,
                RectF(
                    (watermarkRect.left - region.left) * scaleX, (watermarkRect.top - region.top) * scaleY,
                    (watermarkRect.right - region.left) * scaleX, (watermarkRect.bottom - region.top) * scaleY
                ),
                frameBuffer.paint
            )
        } finally {
            frameBuffer.stopRecord()
        }
        return frameBuffer
    }

    /** The watermark's place in image coordinates. */
    private fun placeWatermark(watermark: Bitmap) {
        val crop: MultiRect = transformSettings.getCropRect()
        // Both size and inset are fractions of the crop's shorter side. For example, with a 4000 x
        // 3000 crop, base 3000, size 0.2 gives longSide 600 and inset 0.05 gives 150; a 200 x 100
        // watermark (aspect 2) becomes 600 x 300, and BOTTOM_RIGHT puts its left at crop.right -
        // 750.
        val base = min(crop.width(), crop.height())
        val longSide = base * watermarkSettings.getSize()
        val inset = base * watermarkSettings.getInset()
        val aspect = watermark.width.toFloat() / watermark.height
        val width = if (aspect >= 1) longSide else longSide * aspect
        val height = if (aspect >= 1) longSide / aspect else longSide
        val left = when (watermarkSettings.alignment) {
            WatermarkSettings.Alignment.TOP_LEFT, WatermarkSettings.Alignment.BOTTOM_LEFT -> crop.left + inset
            WatermarkSettings.Alignment.TOP_RIGHT, WatermarkSettings.Alignment.BOTTOM_RIGHT -> crop.right - inset - width
            else -> crop.centerX() - width / 2
        }
        val top = when (watermarkSettings.alignment) {
            WatermarkSettings.Alignment.TOP_LEFT, WatermarkSettings.Alignment.TOP_RIGHT -> crop.top + inset
            WatermarkSettings.Alignment.BOTTOM_LEFT, WatermarkSettings.Alignment.BOTTOM_RIGHT -> crop.bottom - inset - height
            else -> crop.centerY() - height / 2
        }
        watermarkRect.set(left, top, left + width, top + height)
        crop.recycle()
    }

    override fun getEstimatedMemoryConsumptionFactor() = 1f
}
