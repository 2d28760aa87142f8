package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import texture.BitmapResult

/**
 * Stand-in for a small GL surface view (the editor's GL renderer is not part of this build): a plain
 * View. A frame is rendered on the main thread: [drawFrame] draws into a frame buffer
 * ([BitmapResult]) of the view's size, cleared to black, and [onDraw] shows it. A frame is rendered
 * when the view gets its surface (attached, sized) and on [requestRender].
 */
abstract class AbstractGlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val frameBuffer = BitmapResult()

    /** A GL object of this view, made when the first frame needs it. */
    protected fun <T> delegate(initializer: () -> T): Lazy<T> = lazy(initializer)

    /** Draws one frame into the current frame buffer. */
    protected abstract fun drawFrame()

    /** The GL objects of the view were (re)made, so what they hold must be uploaded again. */
    open fun markDirty(): Boolean = true

    /** True if a frame is followed by the next one. */
    open fun isContinuousRendering() = false

    /** Asks for a frame. */
    fun requestRender() {
        // Posted, so the frame is drawn on the main thread after the current message. Each request
        // renders its own frame.
        post(this::render)
    }

    /** Renders a frame and shows it; does nothing while the view has no size. */
    fun render() {
        if (width <= 0 || height <= 0) return
        // Resized on every frame, so a size change takes effect on the next render.
        frameBuffer.changeSize(width, height)
        frameBuffer.startRecord(true, Color.BLACK)
        try {
            drawFrame()
        } finally {
            // In finally, so recording ends even when drawFrame throws.
            frameBuffer.stopRecord()
        }
        // onDraw shows the new bitmap only after this.
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The return value is not used; a reattached view re-uploads what its GL objects hold.
        markDirty()
        requestRender()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        requestRender()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The bitmap is null until the first frame, so nothing is drawn before then.
        frameBuffer.bitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }
}
