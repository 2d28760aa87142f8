package app.editor

import ly.img.android.pesdk.backend.layer.base.LayerBase
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The layer of the colour pipette ([ColorPipetteState]): while the pipette is the current layer, a
 * touch puts it where the finger is and samples the preview there (a square of [SAMPLE_SIZE]
 * pixels around it, whose middle pixel is the picked colour).
 */
class PipetteLayer(stateHandler: StateHandler) : LayerBase(stateHandler) {
    /**
     * Lazy, so the state is looked up on the first touch rather than while the layer is built.
     */
    private val pipette by lazy { stateHandler[ColorPipetteState::class] }

    override fun onTouch(event: TransformedMotionEvent) {
        val position = event.screenEvent.getPosition(0)
        // The position is set before the preview check, so the pipette follows the finger even
        // when there is no preview to sample.
        pipette.setPosition(position[0], position[1])
        val preview = showState.previewView ?: return
        // The captured preview shows the visible image, from its top left corner on the screen.
        val picture = preview.captureBitmap()
        val imageRect = showState.obtainVisibleCropRect()
        // The square's corner is half a square left of the touch. Example: a touch at 100 with the
        // image left at 40 gives 60 - 1 = 59. The clamp keeps the square inside the picture.
        val x = MathUtils.clamp((pipette.posX - imageRect.left).toInt() - SAMPLE_SIZE / 2, 0, picture.width - SAMPLE_SIZE)
        val y = MathUtils.clamp((pipette.posY - imageRect.top).toInt() - SAMPLE_SIZE / 2, 0, picture.height - SAMPLE_SIZE)
        imageRect.recycle()
        // Leaves before getPixels when a corner is negative, because the square would then reach
        // outside the picture.
        if (x < 0 || y < 0) return
        val colors = IntArray(SAMPLE_SIZE * SAMPLE_SIZE)
        picture.getPixels(colors, 0, SAMPLE_SIZE, x, y, SAMPLE_SIZE, SAMPLE_SIZE)
        pipette.setSample(colors, SAMPLE_SIZE, SAMPLE_SIZE)
        pipette.smoothCenterColor()
    }

    override fun reset() {}

    override fun onSelected() {}

    override fun onDeselected() {}

    companion object {
        const val SAMPLE_SIZE = 3
    }
}
