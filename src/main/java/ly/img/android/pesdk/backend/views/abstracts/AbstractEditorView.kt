package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.Renderer
import texture.BitmapResult

/**
 * Stand-in for the editor's GL surface view (the editor's GL renderer is not part of this build): a
 * plain View. A frame is rendered on demand, on the main thread, through the render chain into a
 * screen frame buffer ([BitmapResult]); [onDraw] draws that bitmap. Frames are requested with
 * [requestUpdate] and come at most [frameRate] times a second.
 */
abstract class AbstractEditorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The StateHandler of the editor this view shows, found in the view's context.
     */
    val stateHandler: StateHandler by lazy { StateHandler.findInViewContext(context) }

    val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

    /**
     * The highest number of frames rendered per second.
     */
    @Volatile
    var frameRate: Float = 30f

    /** The screen: the frame buffer a frame is rendered into. */
    private val screenBuffer = BitmapResult()

    private var isAttached = false
    private var isRendererSetUp = false
    private var needsLayout = true
    private val isFramePosted = AtomicBoolean(false)

    @Volatile
    private var lastFrameTime = 0L

    private val frameRunnable = Runnable { renderPass() }

    init {
        // Makes sure onDraw runs, so the screen bitmap is shown.
        setWillNotDraw(false)
    }

    /**
     * Sets up the render chain of this view.
     *
     * @return false if it could not be set up yet; it is tried again with the next frame.
     */
    protected abstract fun setupRoxOperator(): Boolean

    /**
     * Renders one frame; the draws go to the screen frame buffer.
     */
    protected abstract fun onGlDraw()

    /**
     * True while the view can render: it is attached to its editor and has a size.
     */
    fun isReady(): Boolean = isAttached && width > 0 && height > 0

    /**
     * Asks for a frame. Requests that arrive before the frame is rendered are served by it.
     *
     * @param force true to render at once, false to wait until the frame interval of [frameRate]
     * has passed since the last frame
     */
    open fun requestUpdate(force: Boolean) {
        if (force) {
            removeCallbacks(frameRunnable)
            // A forced frame drops any delayed one and runs at once; the flag keeps unforced
            // requests from posting another meanwhile.
            isFramePosted.set(true)
            post(frameRunnable)
        } else if (isFramePosted.compareAndSet(false, true)) {
            // Example: 30 fps gives 33 ms; rates under 1 count as 1, i.e. 1000 ms.
            val interval = (1000f / frameRate.coerceAtLeast(1f)).toLong()
            // Never negative and never longer than one interval: 10 ms after the last frame at 33
            // ms it waits 23, long after it waits 0.
            val wait = (lastFrameTime + interval - SystemClock.uptimeMillis()).coerceIn(0L, interval)
            postDelayed(frameRunnable, wait)
        }
    }

    /**
     * Renders a frame into the screen frame buffer and shows it. Does nothing while the view is not
     * ready or its render chain cannot be set up yet.
     */
    fun renderPass() {
        // Cleared first, so requests made during this render post a new frame.
        isFramePosted.set(false)
        if (!isReady()) return
        // The buffer gets the view size before the chain is set up and draws.
        if (needsLayout) {
            layoutPass()
        }
        if (!isRendererSetUp) {
            // Tried again with every frame until it succeeds; until then no frame is drawn.
            isRendererSetUp = setupRoxOperator()
            if (!isRendererSetUp) return
        }
        lastFrameTime = SystemClock.uptimeMillis()
        // Recording is always stopped in finally, even if drawing throws.
        screenBuffer.startRecord(false)
        try {
            onGlDraw()
        } finally {
            screenBuffer.stopRecord()
        }
        // Makes onDraw show the new bitmap.
        invalidate()
        // While background rendering is allowed (an export runs through this view), frames keep
        // coming, as on a GL surface view that renders continuously.
        if (this is Renderer.Listener && getAllowBackgroundRender()) {
            requestUpdate(false)
        }
    }

    /**
     * Fits the screen frame buffer to the size of the view.
     */
    fun layoutPass() {
        needsLayout = false
        screenBuffer.changeSize(width, height)
    }

    /**
     * Called when the view is attached to the window of its editor.
     */
    open fun onAttach(stateHandler: StateHandler) {}

    /**
     * Called when the view is detached from the window of its editor; the render chain must be
     * released here.
     */
    open fun onDetach(stateHandler: StateHandler) {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttached = true
        onAttach(stateHandler)
        requestUpdate(true)
    }

    override fun onDetachedFromWindow() {
        // No posted frame runs after detaching, and a later request can post again.
        removeCallbacks(frameRunnable)
        isFramePosted.set(false)
        onDetach(stateHandler)
        isAttached = false
        // onDetach releases the chain, so it is set up again after the next attach.
        isRendererSetUp = false
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The buffer is resized with the next frame, not here.
        needsLayout = true
        requestUpdate(true)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        screenBuffer.bitmap?.let {
            canvas.drawBitmap(it, 0f, 0f, null)
        }
    }
}
