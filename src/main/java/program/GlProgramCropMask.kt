package program

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import app.geometry.MultiRect
import ly.img.android.opengl.canvas.GlProgram
import texture.ImageResult

/**
 * Stand-in for the GL program that draws the crop mask (the editor's GL renderer is not part of this
 * build): the source, with everything outside a circle around the crop centre covered by the mask
 * colour. Centre and radius are given in image coordinates, mapped by [setup] onto the frame buffer.
 */
class GlProgramCropMask : GlProgram(null, null) {
    private val region = RectF()
    private var width = 1
    private var height = 1
    private var maskColor = Color.TRANSPARENT
    private var featherRadius = 0f
    private var scale = 1f
    private var centerX = 0f
    private var centerY = 0f

    fun setTextureSourceId(textureId: Int) {
    }

    fun prepare() = use()

    /** [region] of the image (image coordinates) fills the [width] x [height] frame buffer. */
    fun setup(region: MultiRect, showRect: MultiRect, width: Int, height: Int) {
        this.region.set(region)
        this.width = width
        this.height = height
    }

    fun setCropMaskColor(color: Int) {
        maskColor = color
    }

    fun setTextureSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun setFeatherRadius(radius: Float) {
        featherRadius = radius
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    fun setCenter(x: Float, y: Float) {
        centerX = x
        centerY = y
    }

    fun setSourceTexture(source: ImageResult) = setImage(source)

    override fun drawStandIn(target: Canvas, source: Rect, destination: RectF) {
        // The source is drawn first, so the mask covers it.
        super.drawStandIn(target, source, destination)
        // An empty region would make the scale below divide by zero, so only the source is drawn.
        if (region.isEmpty) return
        // Maps image pixels to destination pixels. For example, a region 200 wide drawn 400 wide
        // gives sx 2.
        val sx = destination.width() / region.width()
        val sy = destination.height() / region.height()
        val outside = Path().apply {
            // With even-odd fill, the oval inside the rectangle stays unpainted, so only the
            // outside gets the mask colour.
            fillType = Path.FillType.EVEN_ODD
            addRect(destination, Path.Direction.CW)
            // The radius is featherRadius times scale, in image units, and is mapped like the
            // centre. For example, centre 100, radius 10, scale 2, region left 50 and sx 2 put the
            // oval's left edge at (100 - 20 - 50) * 2 = 60.
            addOval(
                RectF(
                    destination.left + (centerX - featherRadius * scale - region.left) * sx,
                    destination.top + (centerY - featherRadius * scale - region.top) * sy,
                    destination.left + (centerX + featherRadius * scale - region.left) * sx,
                    destination.top + (centerY + featherRadius * scale - region.top) * sy
                ), Path.Direction.CW
            )
        }
        target.drawPath(outside, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = maskColor })
    }
}
