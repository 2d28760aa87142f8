package ly.img.android.opengl.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import texture.ImageResult

/**
 * Stand-in for an OpenGL ES program (the editor's GL renderer is not part of this build): it draws
 * on a Bitmap/Canvas. Textures are bound to its units as in GL; [GlRect.draw] makes the program draw
 * into the current frame buffer. The base draws the unit-0 texture as it is; programs that change
 * pixels do their maths, the same as their fragment shader, in [drawStandIn].
 */
abstract class GlProgram(val vertexShader: GlVertexShader?, val fragmentShader: GlFragmentShader?) {
    private val uniforms = HashMap<String, Int>()
    /**
     * Units 0..7 only. Binding any other unit throws ArrayIndexOutOfBoundsException.
     */
    private val textures = arrayOfNulls<ImageResult>(UNITS)

    /**
     * FILTER_BITMAP_FLAG makes scaled images filtered rather than sampled from the nearest pixel.
     */
    protected val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** Makes this the program that draws. */
    fun use() {
        // One program is current for the whole process, not one per thread or per rect.
        current = this
    }

    /** The location of a uniform of this program. */
    fun getUniform(name: String): Int = synchronized(uniforms) { uniforms.getOrPut(name) { uniforms.size } }

    /** Called when the GL handles of this program were lost. */
    open fun onHandlesInvalidated() {
    }

    /** Sampler type of the input image; bitmaps all have the same here. */
    open fun setTextureType(textureType: Int) {
    }

    fun bindTexture(unit: Int, texture: ImageResult) {
        textures[unit] = texture
    }

    /** The texture bound to [unit] (0 is the input image). */
    protected fun texture(unit: Int): ImageResult? = textures[unit]

    /** The whole input image, in its pixels. */
    fun sourceRect(): Rect = Rect(0, 0, texture(0)?.width ?: 0, texture(0)?.height ?: 0)

    /** Binds the input image (unit 0). */
    fun setImage(image: ImageResult) {
        bindTexture(0, image)
    }

    /** Draws the input image over the whole current frame buffer. */
    open fun draw() {
        // With no current frame buffer there is nothing to draw into, so it returns without
        // drawing.
        val target = texture.BitmapResult.current() ?: return
        drawStandIn(target.recordCanvas(), sourceRect(), RectF(0f, 0f, target.width.toFloat(), target.height.toFloat()))
    }

    /**
     * Draws [source] (in pixels) of the input image into [destination] of [target].
     */
    open fun drawStandIn(target: Canvas, source: Rect, destination: RectF) {
        val bitmap = texture(0)?.bitmap ?: return
        target.drawBitmap(bitmap, source, destination, paint)
    }

    companion object {
        private const val UNITS = 8

        /** The program [use] made current. */
        @JvmStatic
        var current: GlProgram? = null
            /**
             * Changed only through use.
             */
            private set
    }
}
