/*
 * Draws a crop mask over the source image with a GL shader, or passes the source through
 * unchanged. doOperation takes the previous operation's texture and checks the current aspect and
 * rotation lock. Only when masking applies does it render into one framebuffer texture and return
 * that. The shader program and that texture are built by SetupInit on the first render, and the
 * transform and show-state settings are looked up lazily from the state handler.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import app.geometry.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import program.GlProgramCropMask
import render.request.RenderRequest
import texture.BitmapResult
import texture.ImageResult
import kotlin.math.min

class RoxCropMaskOperation : RoxGlOperation() {

    /**
     * Returned by getEstimatedMemoryConsumptionFactor, which feeds the chain's necessaryMemory
     * maximum.
     */
    private val memoryFactor = 1.0f

    private val cropMaskProgram by SetupInit {
        GlProgramCropMask()
    }
    private val transformSettings by lazy {
        stateHandler.getSettingsModel(TransformSettings::class.java)
    }
    private val showState by lazy {
        stateHandler.getSettingsModel(EditorShowState::class.java)
    }

    private val frameBufferTexture by SetupInit {
        BitmapResult().apply {
            setTextureParameters(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }
    }

    override fun doOperation(requested: RenderRequest): ImageResult {
        val source = sourceTextureAsRequested(requested)
        val cropRatio = transformSettings.getCurrentAspect()

        // The source is returned untouched if the aspect is fixed, if rotation is locked, or if
        // the aspect is unlocked while exporting, so an unlocked aspect is masked only in preview.
        if (cropRatio.isFixed /* the free crop */ || !(cropRatio.isLocked || requested.isPreviewMode) || transformSettings.isRotationLocked()) {
            return source
        }

        val cropRect = transformSettings.getCropRectWithTransform(requested.transformation)
        // Taken from a pool by obtainCopy and handed back by recycle only after draw, because
        // setup reads it.
        val showRect = MultiRect.obtainCopy(showState.permanentRect)

        val x = cropRect.centerX()
        val y = cropRect.centerY()
        // Half the crop's shorter side minus half a pixel, e.g. an 800x600 crop gives 600 / 2 -
        // 0.5 = 299.5.
        val featherRadius = min(cropRect.width, cropRect.height) / 2f - 0.5f

        frameBufferTexture.attachSource(source)

        frameBufferTexture.use {
            cropMaskProgram.setTextureSourceId(source.textureId)

            frameBufferTexture.use {
                cropMaskProgram.apply {
                    prepare()

                    setup(requested.region, showRect, frameBufferTexture.width, frameBufferTexture.height)

                    setCropMaskColor(transformSettings.cropMaskColor)

                    setTextureSize(frameBufferTexture.width, frameBufferTexture.height)
                    setFeatherRadius(featherRadius)
                    setScale(1.0f)
                    setCenter(x, y)
                    setSourceTexture(source)
                    draw()
                }
            }
        }
        showRect.recycle()
        // The same texture instance is returned on every masked call, so each render overwrites
        // the previous result.
        return frameBufferTexture
    }

    override fun getEstimatedMemoryConsumptionFactor(): Float {
        return memoryFactor
    }
}
