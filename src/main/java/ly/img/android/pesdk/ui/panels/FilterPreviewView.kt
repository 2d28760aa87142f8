/*
 * Draws the shared preview texture through a filter into a GL view. drawFrame picks a shader by
 * filter type: a 3D LUT for LutFilterBase, duotone for DuotoneFilterBase, and a plain texture draw
 * for anything else, including no filter. With no preview texture, only the black clear is drawn.
 * setFilter and markDirty raise an upload flag that the render pass consumes, so the LUT image is
 * reloaded only after a change.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet
import colorfilter.GlProgram3DLut
import colorfilter.GlProgramDuoTone
import filters.DuotoneFilterBase
import filters.FilterBase
import filters.LutFilterBase
import ly.img.android.opengl.canvas.GlDrawMode
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.views.abstracts.AbstractGlView
import programs.GlProgramShapeDraw
import texture.TextureResult
import java.util.concurrent.atomic.AtomicBoolean

open class FilterPreviewView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AbstractGlView(context, attrs, defStyleAttr) {
    private val shape by delegate { GlRect(GlDrawMode.FULL_RECT, true) }
    private val lutProgram by delegate { GlProgram3DLut() }
    private val duoToneProgram by delegate { GlProgramDuoTone() }
    private val shapeDrawProgram by delegate { GlProgramShapeDraw() }
    private val lutTexture by delegate {
        TextureResult().apply {
            setFilterAndWrap(
                    GLES20.GL_NEAREST,
                    GLES20.GL_CLAMP_TO_EDGE
            )
        }
    }
    private var filter: FilterBase? = null
    /**
     * compareAndSet in drawFrame consumes a pending request exactly once, so one LUT frame reloads
     * the image and later frames reuse the uploaded texture.
     */
    private val needsUpload = AtomicBoolean(false)

    /**
     * Always reports true after requesting a reload.
     */
    override fun markDirty(): Boolean {
        needsUpload.set(true)
        return true
    }

    override fun drawFrame() {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // Copied to a local so the smart casts in the when below stay valid even if setFilter
        // replaces the field during the frame.
        val filter = filter
        RoxLoadOperation.previewTexture?.let { result ->
            when (filter) {
                is LutFilterBase -> {
                    // The flag is only cleared on this branch, so after a duotone or plain filter
                    // it stays set until a LUT filter draws.
                    if (needsUpload.compareAndSet(true, false)) {
                        lutTexture.loadImage(
                                filter.getLutImage()
                        )
                    }
                    // The texture type is set before shape.enable, and the same order is kept in
                    // each branch.
                    lutProgram.setTextureType(result.getTextureType())
                    shape.enable(lutProgram)
                    lutProgram.setLutTexture(lutTexture)
                    lutProgram.setHorizontalTileCount(filter.getHorizontalTileCount())
                    lutProgram.setVerticalTileCount(filter.getVerticalTileCount())
                    lutProgram.setIntensity(1f)
                    lutProgram.setTextureSize(filter.getTextureSize())
                    lutProgram.setImage(result)
                    shape.draw()
                    shape.disable()
                }
                is DuotoneFilterBase -> {
                    duoToneProgram.setTextureType(result.getTextureType())
                    shape.enable(duoToneProgram)
                    duoToneProgram.setIntensity(0f)
                    duoToneProgram.setImage(result)
                    duoToneProgram.setLightColor(filter.getLightColor())
                    duoToneProgram.setDarkColor(filter.getDarkColor())
                    shape.draw()
                    shape.disable()
                }
                else -> {
                    shapeDrawProgram.setTextureType(result.getTextureType())
                    shape.enable(shapeDrawProgram)
                    shapeDrawProgram.setImage(result)
                    shape.draw()
                    shape.disable()
                }
            }
        }

        // While continuous rendering is on, each frame schedules the next one through post.
        if (isContinuousRendering()) post(this::render)
    }

    open fun setFilter(filter: FilterBase?) {
        this.filter = filter
        needsUpload.set(true)
    }

}
