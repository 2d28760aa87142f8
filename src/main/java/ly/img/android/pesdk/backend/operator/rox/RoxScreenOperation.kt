package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import app.geometry.MultiRect
import ly.img.android.opengl.canvas.GlCanvas
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import render.request.RenderRequest
import render.request.RenderResult
import render.request.Request
import render.request.ResultBuilder
import texture.BitmapResult
import texture.ImageResult

/**
 * The operation that shows the image on the screen of the editor view: it clears the screen frame
 * buffer (the one being recorded, [BitmapResult.current]) with the clear colour, asks its source for
 * the part of the image the stage shows, at the resolution it is shown with, and draws it there as
 * the [EditorShowState] places it: cut to the crop rect, or whole while the crop tool's layer is
 * selected, so its overlay can dim what lies outside the crop. The screen is its result.
 *
 * Export and headless renders, and renders with no screen being recorded, pass through it
 * unchanged.
 */
class RoxScreenOperation : RoxGlOperation() {

    private val showState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val saveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    private val transformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val layerListSettings by lazy { stateHandler.getStateModel(LayerListSettings::class.java) }
    private val loadState by lazy { stateHandler.getStateModel(LoadState::class.java) }

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    private val drawMatrix = Matrix()
    private val inverse = Matrix()

    override fun getEstimatedMemoryConsumptionFactor(): Float {
        // The screen belongs to the view; this operation keeps no texture of its own.
        return 0f
    }

    override fun doOperation(requested: RenderRequest, result: ResultBuilder) {
        // Pass-through: the request goes to the source as is, and its answer, including whether it
        // is enabled, becomes this result.
        if (isHeadlessRendered || saveState.isExporting() || BitmapResult.current() == null) {
            val request = Request.obtain(requested)
            val answer = requestSourceAnswer(request)
            // The request goes back to its pool once answered; the answer is recycled only after
            // its result and flag were copied.
            request.recycle()
            if (answer.resultKind != RenderResult.ResultKind.None) {
                result.setResult(answer.getResult())
            }
            result.isEnabled = answer.isEnabled
            answer.recycle()
        } else {
            super.doOperation(requested, result)
        }
    }

    override fun doOperation(requested: RenderRequest): ImageResult? {
        val screen = BitmapResult.current() ?: return null
        val canvas = screen.recordCanvas()
        // SRC replaces every pixel, alpha included, so nothing of the last frame shows where no
        // image is drawn.
        canvas.drawColor(GlCanvas.clearColor.argb, PorterDuff.Mode.SRC)

        val transformation = showState.obtainFullTransformation()
        val imageSize = loadState.getSourceSize()
        // The whole image is shown while the transform layer is selected, so the crop overlay has
        // something to dim.
        val showWholeImage = layerListSettings.selectedLayer is TransformSettings
        // The part of the screen the image is shown in.
        val shownRect = if (showWholeImage) {
            // The image bounds mapped to screen coordinates.
            MultiRect.obtain(0, 0, imageSize.width, imageSize.height).also { transformation.mapRect(it) }
        } else {
            showState.obtainVisibleCropRect()
        }
        // The same part in image pixels, limited to the image.
        val region = MultiRect.obtain()
        // Each step runs only if the one before succeeded: an empty image, or a shown part off the
        // screen, leaves isShown false.
        val isShown = !imageSize.isZero &&
                shownRect.intersect(0f, 0f, screen.width.toFloat(), screen.height.toFloat()) &&
                run {
                    region.set(shownRect)
                    transformation.invert(inverse)
                    inverse.mapRect(region)
                    // Rounded outward to whole image pixels, so pixels only partly on screen are
                    // still requested.
                    region.roundOutInPlace()
                    region.intersect(0f, 0f, imageSize.width.toFloat(), imageSize.height.toFloat())
                }

        // A region less than one pixel wide or high is not requested.
        if (isShown && region.width() >= 1 && region.height() >= 1) {
            // Image pixels per screen pixel, but never more pixels than the image has.
            val scale = (1f / transformation.getScale()).coerceAtLeast(1f)
            val request = Request.obtain()
            request.setPreviewMode(true)
            request.setRegion(region)
            request.withScale(scale)
            val answer = requestSourceAnswer(request)
            request.recycle()
            // A bitmap that comes back anyway is still drawn; the frame only counts as not done.
            if (!answer.isEnabled) {
                flagAsIncomplete()
            }
            val bitmap = if (answer.resultKind != RenderResult.ResultKind.None) answer.getResult().bitmap else null
            if (bitmap != null) {
                // Texture pixels to image pixels, then image pixels to the screen.
                drawMatrix.setScale(region.width() / bitmap.width, region.height() / bitmap.height)
                drawMatrix.postTranslate(region.left, region.top)
                drawMatrix.postConcat(transformation)
                canvas.save()
                // The clip keeps the outward rounding of the region from drawing past the shown
                // part.
                canvas.clipRect(shownRect)
                canvas.drawBitmap(bitmap, drawMatrix, paint)
                canvas.restore()
            }
            answer.recycle()
        }

        // The pooled rects and the transformation must not be used after this.
        region.recycle()
        shownRect.recycle()
        transformation.recycle()
        // The screen is returned even when no image was drawn, so the cleared screen is shown.
        return screen
    }
}
