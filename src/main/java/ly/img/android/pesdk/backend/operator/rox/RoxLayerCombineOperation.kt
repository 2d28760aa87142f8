/*
 * Only layers that are GlLayer instances are drawn; with none, the source is returned and the
 * frame buffer stays untouched. Otherwise the source is attached to the buffer and each layer
 * renders into it while it records.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import render.request.RenderRequest
import texture.BitmapResult
import texture.ImageResult

/**
 * Draws the layers of [LayerListSettings] (text, stickers ...) over the source, in their order.
 */
class RoxLayerCombineOperation : RoxGlOperation() {
    private val layerListSettings by lazy { stateHandler.getStateModel(LayerListSettings::class.java) }
    private val frameBuffer by SetupInit { BitmapResult() }

    override fun doOperation(requested: RenderRequest): ImageResult? {
        val source = sourceTextureAsRequested(requested)
        val layers = layerListSettings.getLayerSettingsList().map { it.getLayer() }.filterIsInstance<GlLayer>()
        if (layers.isEmpty()) return source
        frameBuffer.attachSource(source)
        frameBuffer.startRecord(false, 0)
        try {
            // A layer that returns false marks the whole result incomplete, so RoxGlOperation
            // disables it; the remaining layers are still drawn.
            layers.forEach { if (!it.render(requested)) flagAsIncomplete() }
        } finally {
            frameBuffer.stopRecord()
        }
        return frameBuffer
    }

    override fun getEstimatedMemoryConsumptionFactor() = 1f
}
