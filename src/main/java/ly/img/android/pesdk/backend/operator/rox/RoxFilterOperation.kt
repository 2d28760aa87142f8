/*
 * Picks the shader from the kind of the current filter and renders the source through it into a
 * frame buffer of the source's size, which becomes the result. A filter that is neither a LUT nor
 * a duotone returns the source texture itself, and the buffer is left untouched. The LUT bitmap is
 * uploaded into lutTexture only when the filter object changes, so a steady filter costs no upload
 * per frame. stopRecord sits in finally, so the buffer stops recording even if a step throws.
 */
package ly.img.android.pesdk.backend.operator.rox

import colorfilter.GlProgram3DLut
import colorfilter.GlProgramDuoTone
import filters.DuotoneFilterBase
import filters.LutFilterBase
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.pesdk.backend.model.state.FilterSettings
import render.request.RenderRequest
import texture.BitmapResult
import texture.ImageResult
import texture.TextureResult

/**
 * Applies the filter of [FilterSettings] at its intensity: a LUT preset through [GlProgram3DLut], a
 * duotone preset through [GlProgramDuoTone]; without a filter the source passes unchanged.
 */
class RoxFilterOperation : RoxGlOperation() {
    private val filterSettings by lazy { stateHandler.getStateModel(FilterSettings::class.java) }
    private val shape by SetupInit { GlRect() }
    private val lutProgram by SetupInit { GlProgram3DLut() }
    private val duotoneProgram by SetupInit { GlProgramDuoTone() }
    private val lutTexture by SetupInit { TextureResult() }
    private val frameBuffer by SetupInit { BitmapResult() }
    private var lutFilter: LutFilterBase? = null

    override fun doOperation(requested: RenderRequest): ImageResult? {
        val source = sourceTextureAsRequested(requested)
        val filter = filterSettings.filter
        val program = when (filter) {
            is LutFilterBase -> lutProgram.also {
                // The check uses equals through !=, so an equal filter object also skips the
                // upload; lutFilter is written only here.
                if (lutFilter != filter) {
                    lutTexture.setBitmap(filter.lutImage)
                    lutFilter = filter
                }
            }
            is DuotoneFilterBase -> duotoneProgram
            else -> return source
        }
        // Sized to the source, so the filtered result keeps the resolution the source was rendered
        // at.
        frameBuffer.changeSize(source.width, source.height)
        frameBuffer.startRecord(true, 0)
        try {
            shape.enable(program)
            program.setImage(source)
            // The smart cast gives the preset's own values. No else branch is needed, because any
            // other filter already returned at the first when.
            when (filter) {
                is LutFilterBase -> lutProgram.apply {
                    setLutTexture(lutTexture)
                    setHorizontalTileCount(filter.horizontalTileCount)
                    setVerticalTileCount(filter.verticalTileCount)
                    setTextureSize(filter.textureSize)
                    setIntensity(filterSettings.filterIntensity)
                }
                is DuotoneFilterBase -> duotoneProgram.apply {
                    setLightColor(filter.lightColor)
                    setDarkColor(filter.darkColor)
                    // The duotone shader's intensity bends the tone curve (0 keeps it); full filter
                    // intensity, the default, keeps the preset's own look.
                    setIntensity(filterSettings.filterIntensity - 1f)
                }
            }
            shape.draw()
            shape.disable()
        } finally {
            frameBuffer.stopRecord()
        }
        return frameBuffer
    }

    override fun getEstimatedMemoryConsumptionFactor() = 1f
}
