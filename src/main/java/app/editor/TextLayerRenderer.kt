package app.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.opengl.GLES20
import state.StateListener
import app.geometry.MultiRect
import app.geometry.PooledMatrix
import app.geometry.RecyclableHolder
import geometry.ImageSize
import app.snap.AlignmentGuides
import app.ui.frame.CropFrame
import app.ui.frame.EdgeElement
import app.ui.frame.EdgeLine
import grapheme.TextDrawer
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.utils.ResettableLazy
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.MathUtils
import render.request.RenderRequest
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.roundToInt

/**
 * TextLayerSettings is the single source of content and placement; this renderer listens to it for
 * state events only while attached to the UI.
 */
open class TextLayerRenderer constructor(
    stateHandler: StateHandler,
    private val settings: TextLayerSettings
) : GlLayerBase(stateHandler, settings), StateListener {

    /**
     * Screen position of the sprite center captured at touch down when the center is pinned,
     * re-applied as the fixed gesture center on each later move.
     */
    private var lastTouchX: Float = 0.0f
    private var lastTouchY: Float = 0.0f
    /**
     * True when the gesture started on an EdgeLine of the frame, so moves resize the text box
     * width instead of moving the sprite.
     */
    private var scaleHandleActive: Boolean = false
    /**
     * True when the gesture started on an EdgeLine or another EdgeElement; scaling and rotation
     * then pivot around the sprite center.
     */
    private var fixedCenter: Boolean = false
    /**
     * Set by applyTextSettings once the drawer is configured; refreshTexture and consumeReset do
     * nothing until then.
     */
    private var ready: Boolean = false
    /**
     * Set by the worker after a paint and cleared by onRender when the texture has no content; in
     * preview mode onRender draws nothing while it is false.
     */
    private var textureRendered: Boolean = false

    /**
     * A refreshTexture call that came in while a paint was running; refreshTask consumes it.
     * Volatile because the worker and the main thread both touch these flags.
     */
    @Volatile
    private var refreshPending: Boolean = false

    /**
     * True from the start of a repaint in refreshTexture until the worker's finally block, the
     * no-change path of updateBitmapSize, the skip path of loadBitmapCache, reset or consumeReset
     * clears it.
     */
    @Volatile
    private var textureBusy: Boolean = false

    /**
     * Controls the downscaled outline pass in drawTextWithOutline; it needs both the global
     * enableOutline flag and TextDrawer.needsOutline for the current text.
     */
    private var outlineSupported: Boolean = false

    private val transformSettings: TransformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }
    private val loadState: LoadState by lazy {
        stateHandler.getStateModel(LoadState::class.java)
    }
    /**
     * Per-instance name prefix for the worker task, built from this object's identity hash.
     */
    private val taskName = "TextRenderer" + System.identityHashCode(this)
    /**
     * Scratch vectors reused across touch events: spriteTransform holds the sprite as it was at
     * touch down, transformedSprite the result written back to settings, and scaleInterceptor the
     * grabbed edge handle during a resize.
     */
    private var transformedSprite = TransformedVector()
    private var spriteTransform = TransformedVector()
    private var scaleInterceptor = TransformedVector()
    /**
     * Raised by onRectChanged so the next imageSize read reloads the source size; the reload
     * clears it again.
     */
    private var spriteLimitDirty: Boolean = true

    // Reloads the image size whenever it was flagged dirty or is not known yet
    private val imageSizeCache = ResettableLazy({ size: ImageSize -> spriteLimitDirty || size.isZero }) {
        spriteLimitDirty = false
        loadState.getSourceSize()
    }
    /**
     * Size the worker paints at, written by updateBitmapSize right before it starts textDrawTask.
     */
    private var textureSize = intArrayOf(0, 0)
    /**
     * Size of the last requested paint; zero in either slot means no paint yet, which forces the
     * next updateBitmapSize to paint. refreshTexture, reset and consumeReset zero it for that
     * reason.
     */
    private var lastTextureSize = intArrayOf(0, 0)
    /**
     * The main thread uses the drawer directly, other threads go through workerSafe().
     */
    private val textDrawer = TextDrawer()
    /**
     * Paint for the background rectangle filled behind the text.
     */
    private val outerSpaceColor = Paint()
    /**
     * Frame drawn around the sprite in onDrawUI and hit-tested for handles at touch down.
     */
    private val spriteFrame = CropFrame()
    /**
     * Built from the companion's snap values at construction, so reassigning those fields later
     * does not reach an existing instance.
     */
    private val snappingHelper = AlignmentGuides(
        snapRange,
        snapPaddingLeft,
        snapPaddingTop,
        snapPaddingRight,
        snapPaddingBottom,
        snapToHorizontalCenter,
        snapToVerticalCenter,
        rotationSnapPoints,
        stateHandler
    )
    /**
     * Linear filtering smooths the texture when the sprite is drawn at a different size than it
     * was painted.
     */
    private val glTexture: GlCanvasTexture by SetupInit {
        GlCanvasTexture().also { it.setFilter(GLES20.GL_LINEAR) }
    }
    private val glLayerRect: GlLayerRect by SetupInit(::GlLayerRect)
    private val glProgramSticker: GlProgramStickerDraw by SetupInit(::GlProgramStickerDraw)
    /**
     * Serializes paints of textDrawTask, whether it runs on the worker or inline from a forced
     * updateBitmapSize.
     */
    private val renderLock = ReentrantLock()

    // Draws the text into the GL texture on a worker thread
    private val textDrawTask: ThreadUtils.WorkerThreadTask = object : ThreadUtils.WorkerThreadTask(taskName + System.identityHashCode(null)) {
        override fun run() {
            renderLock.withLock {
                try {
                    // When not GL based nothing is painted, but the finally block still clears
                    // textureBusy and posts refreshTask.
                    if (isGlBased()) {
                        val workerSafeTextDrawer = textDrawer.workerSafe().obtainDrawer()
                        val realRect = workerSafeTextDrawer.obtainRealRectWithBounds()
                        // Same 2048 upper bound as updateBitmapSize; the lower bound of 1 keeps
                        // changeSize from receiving a zero or negative size.
                        val width = MathUtils.clamp(textureSize[0], 1, 2048)
                        val height = MathUtils.clamp(textureSize[1], 1, 2048)
                        if (width >= 1 && height >= 1) {
                            val texture = glTexture
                            texture.changeSize(width, height)
                            val textureCanvas = texture.lockCanvas()
                            if (textureCanvas != null) {
                                try {
                                    textureCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                                    // Maps the text's real bounds onto the full texture, so the
                                    // text fills it whatever texture size updateBitmapSize chose.
                                    textureCanvas.scale(width / realRect.width(), height / realRect.height())
                                    drawTextWithOutline(textureCanvas, settings.stickerConfig, workerSafeTextDrawer)
                                } finally {
                                    // Posting in finally releases the canvas even if drawing
                                    // throws.
                                    texture.unlockCanvasAndPost()
                                }
                            }
                            textureRendered = true
                        }
                        realRect.recycle()
                    }
                } finally {
                    // Runs on every exit path so a failed paint cannot leave textureBusy stuck;
                    // refreshTask then redraws on the main thread and replays any deferred
                    // refresh.
                    textureBusy = false
                    refreshTask.post()
                }
            }
        }
    }

    /**
     * Main-thread continuation of textDrawTask.
     */
    private val refreshTask: ThreadUtils.MainThreadRunnable = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            scheduleRedraw()
            // A refresh requested while the texture was busy is executed now
            if (refreshPending) {
                refreshPending = false
                refreshTexture()
            }
        }
    }

    /**
     * Lets onRender hand a cache refresh to the main thread.
     */
    private val loadBitmapCacheTask: ThreadUtils.MainThreadRunnable = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            loadBitmapCache()
        }
    }

    /**
     * Resolves the typeface on a worker once at construction, then requests a refresh on the main
     * thread; that refresh is skipped if applyTextSettings has not set ready yet.
     */
    private val fontLoadTask: ThreadUtils.WorkerThreadTask = object : ThreadUtils.WorkerThreadTask(
        "FontLoader_" + System.identityHashCode(this@TextLayerRenderer) + System.identityHashCode(null)
    ) {
        override fun run() {
            settings.stickerConfig.getTypeface()
            object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    refreshTexture()
                }
            }.post()
        }
    }

    /**
     * fontLoadTask is declared above, so Kotlin has initialized it before this block runs.
     */
    init {
        setWillDrawUi(true)
        fontLoadTask.execute()
    }

    /**
     * Filtering smooths the quarter-size outline bitmap when it is stretched back in
     * drawTextWithOutline.
     */
    private val bitmapPaint = Paint().apply { isFilterBitmap = true }

    private val textConfig: TextStickerConfig get() = settings.stickerConfig

    private val imageSize: ImageSize get() = imageSizeCache.value

    /**
     * Padding added around the text bounds, one fifth of the font size; a font size of 50 pads by
     * 10.
     */
    private val fontScale: Float get() = textDrawer.fontSize() / 5

    /**
     * Full reconfiguration of the drawer from the settings, run from onRectChanged. A layer
     * without a stored position is centered via resetSpritePosition, otherwise only the wrap width
     * is recomputed; ready is set before refreshTexture so that call is not skipped.
     */
    private fun applyTextSettings() {
        val config = settings.stickerConfig
        val text = config.getText()
        val drawer = textDrawer
        val paint = drawer.textPaint()
        paint.typeface = config.getTypeface()
        paint.textAlign = config.getAlign()
        drawer.setup(text, false, paint)
        outlineSupported = enableOutline && TextDrawer.needsOutline(text)
        if (settings.isPositionInitialized) {
            updateTextWidth()
        } else {
            resetSpritePosition()
        }
        textDrawer.update()
        ready = true
        refreshTexture()
        scheduleRedraw()
    }

    /**
     * The returned rect comes from the MultiRect pool and must be recycled by the caller.
     */
    private fun obtainTextBounds(): MultiRect =
        if (ThreadUtils.isMainThread()) {
            textDrawer.obtainBounds(MultiRect.obtain())
        } else {
            textDrawer.workerSafe().obtainBounds(MultiRect.obtain())
        }

    /**
     * Places and sizes spriteFrame on the sprite in screen space; onTouch calls it first so
     * findElementAt tests the current frame.
     */
    private fun updateUiFrame() {
        obtainTransformedRect(renderState)
        val vector = TransformedVector.obtain()
        vector.updateTransformationWithInts(renderState, imageSize.width, imageSize.height)
        vector.setSourceScaled(settings.normalizedX, settings.normalizedY, settings.width, settings.stickerTextScale, settings.rotationDegree)
        spriteFrame.setTransform(renderState)
        spriteFrame.setPosition(vector.getSourceX(), vector.getSourceY())
        spriteFrame.setRotation(vector.getSourceRotation())
        val spriteRect = obtainTransformedRect(renderState)
        spriteFrame.setSize(spriteRect.width(), spriteRect.height())
        spriteRect.recycle()
        vector.recycle()
    }

    override fun bindShowState(showState: EditorShowState) {
        super.bindShowState(showState)
    }

    /**
     * Synchronized because the worker task and onRender both call it, and it changes the shared
     * drawer paint and outerSpaceColor.
     */
    @Synchronized
    open fun drawTextWithOutline(canvas: Canvas, config: TextStickerConfig, workerSafe: TextDrawer.WorkerSafeDrawer) {
        val paint = workerSafe.paint()
        outerSpaceColor.color = config.getBackgroundColor()
        val dstRect = workerSafe.obtainRealRectWithBounds()
        canvas.save()
        try {
            // Moves the real bounds to the origin so the caller's scale or matrix applies to a
            // rect starting at zero.
            canvas.translate(-dstRect.getLeft(), -dstRect.getTop())
            canvas.drawRect(dstRect, outerSpaceColor)
            if (outlineSupported) {
                // The outline pass runs at quarter resolution: bounds of 400 by 100 give a 100 by
                // 25 bitmap, later stretched back over dstRect.
                val downscale = 4f
                val outTex = Bitmap.createBitmap(
                    (dstRect.getWidth() / downscale).roundToInt(),
                    (dstRect.getHeight() / downscale).roundToInt(),
                    Bitmap.Config.ARGB_8888
                )
                val outlineCanvas = Canvas(outTex)
                outlineCanvas.save()
                val inverseScale = 1.0f / downscale
                // Scale and translate so the drawer's coordinates land inside the small bitmap.
                outlineCanvas.scale(inverseScale, inverseScale)
                outlineCanvas.translate(-dstRect.getLeft(), -dstRect.getTop())
                // The white text drawn here is the base the stroked copy is cut from.
                paint.color = Color.WHITE
                workerSafe.draw(outlineCanvas, true)
                // Cut the stroked text out of the filled text to keep only the outline
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                paint.style = Paint.Style.FILL_AND_STROKE
                // A stroke width of 8 in text units becomes 2 pixels in the quarter-size bitmap.
                paint.strokeWidth = downscale * 2
                workerSafe.draw(outlineCanvas, false)
                // Style and xfermode go back to defaults because the same paint draws the
                // foreground text below.
                paint.style = Paint.Style.FILL
                paint.xfermode = null
                outlineCanvas.restore()
                canvas.drawBitmap(outTex, null, dstRect, bitmapPaint)
            }
            dstRect.recycle()
            // The foreground text is drawn last, over the background and the outline.
            paint.color = config.getForegroundColor()
            workerSafe.draw(canvas, false)
        } finally {
            canvas.restore()
        }
    }

    /**
     * Forced refresh after GL setup: it ignores the busy flag and, through loadBitmapCache and
     * updateBitmapSize, paints inline instead of on the worker, provided ready is set.
     */
    override fun onSetupComplete() {
        refreshTexture(true)
    }

    /**
     * In preview mode with a surface it draws the cached texture through the sprite matrix and
     * posts a cache refresh; otherwise it repaints the texture at the exact size of the requested
     * region with the text already transformed and draws it as a quad over the whole region.
     * Pooled objects are owned by pool and released at the end or on the early return.
     */
    override fun onRender(requested: RenderRequest) {
        val pool = RecyclableHolder.obtain()
        val asPostProcess: Boolean = requested.isPreviewMode && !isSurfaceMissing
        val sourceRect: MultiRect = requested.region
        val spriteRect: MultiRect = obtainTransformedRect(requested.transformation)
        pool.own(spriteRect)
        // In preview mode the quad is drawn only after the worker has painted at least once.
        if (textureRendered || !asPostProcess) {
            val spriteRectScreen: MultiRect = transformSettings.getCropRectWithTransform(requested.transformation)
            pool.own(spriteRectScreen)
            val spriteMatrix: PooledMatrix = obtainSpriteMatrix()
            pool.own(spriteMatrix)
            spriteMatrix.postConcat(requested.transformation)
            if (asPostProcess) {
                glLayerRect.setShape(spriteRect, spriteMatrix, sourceRect)
                glLayerRect.setCropShape(spriteRect, spriteMatrix, spriteRectScreen)
                // The preview texture is refreshed asynchronously; updateBitmapSize skips the
                // paint unless the size moved by more than 128.
                loadBitmapCacheTask.post()
            } else {
                val workerSafe = textDrawer.workerSafe().obtainDrawer()
                glLayerRect.setShape(sourceRect, null, sourceRect)
                glLayerRect.setCropShape(sourceRect, null, spriteRectScreen)
                // fillCorners writes each rect's corners into these arrays; setPointMapping then
                // maps the zero-origin text bounds onto the sprite rect, and the sprite matrix
                // plus a shift by the region origin place the text in region pixels.
                val sourcePoints = floatArrayOf(-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f)
                val destinationPoints = floatArrayOf(-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f)
                val textMatrix = PooledMatrix.obtain(pool)
                val textBounds = workerSafe.obtainRealRectWithBounds()
                pool.own(textBounds)
                textBounds.offset(-textBounds.getLeft(), -textBounds.getTop())
                textBounds.fillCorners(sourcePoints)
                spriteRect.fillCorners(destinationPoints)
                textMatrix.setPointMapping(sourcePoints, destinationPoints)
                textMatrix.postConcat(spriteMatrix)
                textMatrix.postTranslate(-sourceRect.getLeft(), -sourceRect.getTop())
                // A region no larger than 1 by 1 is not repainted and the texture keeps its
                // current content.
                if (sourceRect.getWidth() > 1.0f || sourceRect.getHeight() > 1.0f) {
                    val texture = glTexture
                    texture.changeSize(sourceRect.getWidth().roundToInt(), sourceRect.getHeight().roundToInt())
                    val textureCanvas = texture.lockCanvas()
                    if (textureCanvas != null) {
                        try {
                            textureCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            textureCanvas.setMatrix(textMatrix)
                            drawTextWithOutline(textureCanvas, settings.stickerConfig, workerSafe)
                        } finally {
                            texture.unlockCanvasAndPost()
                        }
                    } else {
                        // No canvas available: another frame is requested and nothing is drawn
                        // this time.
                        requestRedraw()
                        pool.recycle()
                        return
                    }
                }
            }
            // Crop area in region-relative units: a 200 by 100 crop centered at (500, 300) in a
            // 1000 by 600 region gives cx 0.5, cy 0.5, absWidth 0.2 and absHeight about 0.167.
            val cx = spriteRectScreen.centerX() / sourceRect.getWidth()
            val cy = spriteRectScreen.centerY() / sourceRect.getHeight()
            val ratio = sourceRect.getWidth() / sourceRect.getHeight()
            val absWidth = spriteRectScreen.getWidth() / sourceRect.getWidth()
            val absHeight = spriteRectScreen.getHeight() / sourceRect.getHeight()
            // An empty texture means nothing is painted yet; clearing textureRendered keeps
            // preview drawing off until the worker paints again.
            if (!glTexture.hasContent()) {
                requestRedraw()
                textureRendered = false
            } else {
                glProgramSticker.setTextureType(glTexture.textureType)
                val layerRect = glLayerRect
                val program = glProgramSticker
                layerRect.enable(program)
                program.setImage(glTexture)
                program.setColorMatrix(settings.colorMatrix)
                program.setBackgroundColor(backgroundColor)
                program.setAspectRatio(ratio)
                program.setCropArea(cx, cy, absWidth, absHeight)
                layerRect.draw()
                layerRect.disable()
            }
        }
        pool.recycle()
    }

    /**
     * Clearing the size memory makes the next updateBitmapSize repaint whatever size it gets.
     */
    override fun reset() {
        super.reset()
        textureBusy = false
        lastTextureSize[0] = 0
        lastTextureSize[1] = 0
        scheduleRedraw()
    }

    // Texture sizes are clamped to 128..2048 and only redrawn when they change by more than 128 pixels
    open fun updateBitmapSize(width: Int, height: Int, force: Boolean) {
        // Runs for forced calls or in GL mode, and never while the surface is missing.
        if ((force || isGlBased()) && !isSurfaceMissing) {
            val clampedWidth = MathUtils.clamp(width, 128, 2048)
            val clampedHeight = MathUtils.clamp(height, 128, 2048)
            val lastWidth = lastTextureSize[0]
            // Zero in either stored dimension counts as no previous paint.
            val isInitial = !(lastWidth != 0 && lastTextureSize[1] != 0)
            // The raw request is compared with the stored clamped size: last 1024 and a request of
            // 1100 differ by 76, so no repaint; a request of 1200 differs by 176 and repaints.
            val widthChanged = 128 < Math.abs(width - lastWidth)
            val heightChanged = 128 < Math.abs(height - lastTextureSize[1])
            if (!isInitial && !widthChanged && !heightChanged) {
                // No paint is started, so the busy flag raised by refreshTexture is released here.
                textureBusy = false
            } else {
                lastTextureSize[0] = clampedWidth
                lastTextureSize[1] = clampedHeight
                textureSize[0] = clampedWidth
                textureSize[1] = clampedHeight
                // Forced calls paint synchronously on the calling thread; other calls hand the
                // paint to the worker.
                if (force) {
                    textDrawTask.run()
                } else {
                    textDrawTask.execute()
                }
            }
        }
    }

    /**
     * Derives the texture size from the sprite's size under renderState.
     */
    open fun loadBitmapCache(force: Boolean = false) {
        // Skips and releases the busy flag when the surface is missing, or when the call is
        // neither forced nor GL based.
        if (!force && !isGlBased() || isSurfaceMissing) {
            textureBusy = false
        } else {
            val transformedRect = obtainTransformedRect(renderState)
            updateBitmapSize(transformedRect.getWidth().roundToInt(), transformedRect.getHeight().roundToInt(), force)
            transformedRect.recycle()
        }
    }

    /**
     * Text bounds centered on the origin, padded by fontScale and scaled by the source scale
     * divided by 1000; a source scale of 500 halves the rect. The caller recycles the result.
     */
    open fun obtainTransformedRect(transformation: PooledMatrix): MultiRect {
        val vector = obtainSpriteVector(transformation)
        val scale = vector.getSourceScale() / 1000.0f
        val rect = obtainTextBounds()
        // Half of right and bottom centers bounds that start at zero: 0..400 by 0..100 becomes
        // -200..200 by -50..50.
        rect.offset(-rect.getRight() / 2, -rect.getBottom() / 2)
        rect.expandBy(fontScale)
        rect.scale(scale)
        vector.recycle()
        return rect
    }

    /**
     * Translates to the sprite center, mirrors about it when the layer is mirrored, then rotates
     * about it; callers append the render or request matrix.
     */
    open fun obtainSpriteMatrix(): PooledMatrix {
        val vector = obtainSpriteVector(null)
        val matrix = PooledMatrix.obtain()
        matrix.postTranslate(vector.getSourceX(), vector.getSourceY())
        if (settings.isHorizontalMirrored) {
            matrix.postScale(-1.0f, 1.0f, vector.getSourceX(), vector.getSourceY())
        }
        matrix.postRotate(vector.getSourceRotation(), vector.getSourceX(), vector.getSourceY())
        vector.recycle()
        return matrix
    }

    /**
     * Same rect as obtainTransformedRect but placed in destination space under renderState;
     * onTouch uses the unrotated form for snapping, and onDrawUI passes both forms to the guides.
     */
    open fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        val vector = obtainSpriteVector(renderState)
        val rect = obtainTextBounds()
        val scale = vector.getDestinationScale() / 1000.0f
        rect.offset(-rect.getRight() / 2, -rect.getBottom() / 2)
        rect.expandBy(fontScale)
        rect.scale(scale)
        // Re-centers after scaling so the matrix below places the rect around the destination
        // point.
        rect.offset(-rect.centerX(), -rect.centerY())
        val matrix = PooledMatrix.obtain()
        matrix.postTranslate(vector.getDestinationX(), vector.getDestinationY())
        if (settings.isHorizontalMirrored) {
            matrix.postScale(-1.0f, 1.0f, vector.getDestinationX(), vector.getDestinationY())
        }
        if (withRotation) {
            matrix.postRotate(vector.getDestinationRotation(), vector.getDestinationX(), vector.getDestinationY())
        }
        matrix.mapRect(rect)
        matrix.recycle()
        vector.recycle()
        return rect
    }

    /**
     * Returns a pooled vector that each caller must recycle.
     */
    open fun obtainSpriteVector(transformation: PooledMatrix?): TransformedVector {
        val vector = TransformedVector.obtain()
        vector.updateTransformationWithInts(transformation, imageSize.width, imageSize.height)
        vector.setSourceScaled(settings.normalizedX, settings.normalizedY, settings.width, settings.stickerTextScale, settings.rotationDegree)
        return vector
    }

    /**
     * Flips only when the layer's mirror state differs from the image flip, so repeated calls
     * leave it unchanged.
     */
    fun syncHorizontalFlip(transformSettings: TransformSettings) {
        if (transformSettings.isFlipped() != settings.isHorizontalMirrored) {
            settings.flipHorizontal()
        }
    }

    /**
     * Without force, a call during a running paint only sets refreshPending. Otherwise it marks
     * the texture busy, zeroes lastTextureSize so updateBitmapSize will paint, syncs alignment,
     * typeface and text into the drawer, recomputes the width, then starts the paint through
     * loadBitmapCache.
     */
    open fun refreshTexture(force: Boolean = false) {
        if (!ready) {
            return
        }
        if (textureBusy && !force) {
            refreshPending = true
        } else {
            textureBusy = true
            lastTextureSize[0] = 0
            lastTextureSize[1] = 0
            val paint = textDrawer.textPaint()
            val typefaceUnchanged = paint.typeface == textConfig.getTypeface()
            val textUnchanged = textDrawer.text() == textConfig.getText()
            if (!textUnchanged) {
                outlineSupported = enableOutline && TextDrawer.needsOutline(textConfig.getText())
            }
            paint.textAlign = textConfig.getAlign()
            if (typefaceUnchanged && textUnchanged) {
                // A negative stored width is replaced by a width fitted to the visible area.
                if (settings.width < 0.0) {
                    fitTextToBounds()
                } else {
                    updateTextWidth()
                }
            } else {
                paint.typeface = textConfig.getTypeface()
                // New text or typeface: with autoSizeText the width is refitted, otherwise the
                // stored width is kept.
                textDrawer.setAutoSize(autoSizeText)
                textDrawer.setText(textConfig.getText(), autoSizeText)
                if (autoSizeText) {
                    fitTextToBounds()
                } else {
                    updateTextWidth()
                }
            }
            textDrawer.update()
            loadBitmapCache(force)
            scheduleRedraw()
        }
    }

    /**
     * Measures the text against the visible crop width in source units and stores the resulting
     * radius as the normalized layer width; a 1000-wide crop at source scale 500 offers 2000 units
     * to measureSize, and the result is multiplied back by 0.5.
     */
    protected fun fitTextToBounds() {
        val vector = obtainSpriteVector(renderState)
        transformedSprite.updateTransformationWithInts(renderState, imageSize.width, imageSize.height)
        val screenRect = showState.obtainVisibleCropRect()
        val scale = vector.getSourceScale() / 1000.0f
        transformedSprite.setSourceRadiusAndScale(textDrawer.measureSize((screenRect.getWidth() / scale).roundToInt()) * scale)
        screenRect.recycle()
        settings.width = transformedSprite.getSourceRadiusFittedNormalized()
        vector.recycle()
    }

    // Centers the sprite on the visible screen area
    protected open fun resetSpritePosition() {
        val pool = RecyclableHolder.obtain()
        val vector = obtainSpriteVector(renderState)
        pool.own(vector)
        val screenRect = showState.obtainVisibleCropRect()
        pool.own(screenRect)
        // Radius is 0.75 and scale 0.05 of the shorter crop side: a 1080 by 1920 crop gives radius
        // 810 and scale 54, with no rotation.
        vector.setDestination(
            screenRect.centerX(),
            screenRect.centerY(),
            Math.min(screenRect.getWidth(), screenRect.getHeight()) * 0.75f,
            0.05f * Math.min(screenRect.getWidth(), screenRect.getHeight()),
            0.0f
        )
        // Writes the centered placement back before fitting, since fitTextToBounds reads it
        // through renderState.
        settings.applyTextTransform(vector.getSourceXNormalized(), vector.getSourceYNormalized(), vector.getSourceRotation(), vector.getSourceScaleNormalized(), vector.getSourceRadiusNormalized())
        if (transformSettings.isFlipped() != settings.isHorizontalMirrored) {
            settings.flipHorizontal()
        }
        fitTextToBounds()
        pool.recycle()
    }

    /**
     * Converts the source radius into the drawer's wrap width in unscaled text units by undoing
     * the 1000-based scale.
     */
    fun updateTextWidth() {
        val vector = obtainSpriteVector(renderState)
        // With a source radius of 300 and a source scale of 500 the text width becomes 300 * 1000 / 500 = 600.
        textDrawer.setWidth((vector.getSourceRadius() * 1000.0f / vector.getSourceScale()).roundToInt())
        vector.recycle()
    }

    /**
     * Only the current layer shows snapping guides and the frame; the frame is refreshed with
     * updateUiFrame just before it is drawn.
     */
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (settings.isCurrentLayer()) {
            val pool = RecyclableHolder.obtain()
            val helper = snappingHelper
            val bounds = obtainSpriteScreenBounds(false)
            pool.own(bounds)
            val rotatedBounds = obtainSpriteScreenBounds(true)
            pool.own(rotatedBounds)
            val vector = obtainSpriteVector(renderState)
            pool.own(vector)
            val screenRect = showState.obtainVisibleCropRect()
            pool.own(screenRect)
            helper.draw(canvas, vector, bounds, rotatedBounds, screenRect)
            pool.recycle()
            updateUiFrame()
            spriteFrame.drawWithTransform(canvas)
        }
    }

    /**
     * Text and bounding-box changes need a texture repaint; color filter, position, edit mode and
     * placement changes only need a redraw of the existing texture. Other events, and all events
     * outside GL mode, are ignored.
     */
    override fun onStateChanged(event: String) {
        if (isGlBased()) {
            when (event) {
                "TextLayerSettings.CONFIG",
                "TextLayerSettings.BOUNDING_BOX",
                "TextLayerSettings.STATE_REVERTED" -> refreshTexture()

                "TextLayerSettings.SpriteLayer.COLOR_FILTER",
                "TextLayerSettings.SpriteLayer.POSITION",
                "TextLayerSettings.EDIT_MODE",
                "TextLayerSettings.SpriteLayer.PLACEMENT_INVALID" -> scheduleRedraw()
            }
        }
    }

    /**
     * All three scratch vectors are rebased on renderState and the current image size at every
     * event before they are used.
     */
    override fun onTouch(event: TransformedMotionEvent) {
        val pool = RecyclableHolder.obtain()
        if (isTouchEnabled()) {
            updateUiFrame()
            spriteTransform.updateTransformationWithInts(renderState, imageSize.width, imageSize.height)
            transformedSprite.updateTransformationWithInts(renderState, imageSize.width, imageSize.height)
            scaleInterceptor.updateTransformationWithInts(renderState, imageSize.width, imageSize.height)
            val screenBounds = obtainSpriteScreenBounds(false)
            pool.own(screenBounds)
            val limitRect = showState.mapCropRect(renderState, MultiRect.obtain(pool))
            // Touch down captures the starting transform and picks the gesture type from the frame
            // element under the finger.
            if (event.isActionDown()) {
                spriteTransform.setSourceScaled(settings.normalizedX, settings.normalizedY, settings.width, settings.stickerTextScale, settings.rotationDegree)
                val position = event.screenEvent.getPosition(0)
                val element = spriteFrame.findElementAt(position)
                if (element is EdgeLine) {
                    scaleHandleActive = true
                    fixedCenter = true
                    // The handle's position becomes scaleInterceptor's destination and the current
                    // width its radius, the base for the resize.
                    val handleVector = spriteFrame.touchVector
                    handleVector.setSourceWithRotation(element.x, element.y)
                    scaleInterceptor.setDestinationWithRotation(handleVector.getDestinationX(), handleVector.getDestinationY())
                    handleVector.recycle()
                    scaleInterceptor.setSourceRadiusScaled(settings.width)
                } else {
                    scaleHandleActive = false
                    fixedCenter = element is EdgeElement
                }
                // Pinning the gesture center to the sprite center makes scale and rotation pivot
                // there.
                if (fixedCenter) {
                    lastTouchX = spriteTransform.getDestinationX()
                    lastTouchY = spriteTransform.getDestinationY()
                    event.screenEvent.setFixedCenterPoint(lastTouchX, lastTouchY)
                }
                val difference = event.screenEvent.obtainTransformDifference()
                pool.own(difference)
                val angleDifference = difference.distance
                // Evaluates the snapping once for the starting transform, then clears the helper's
                // state.
                spriteTransform.setDestinationWithRotation(
                    snappingHelper.getSnappedPositionX(spriteTransform.getDestinationX(), limitRect, screenBounds),
                    snappingHelper.getSnappedPositionY(spriteTransform.getDestinationY(), limitRect, screenBounds),
                    angle = snappingHelper.getRotationSnapResult(spriteTransform.getDestinationRotation(), angleDifference)
                )
                snappingHelper.reset()
            } else if (event.isActionUp()) {
                snappingHelper.reset()
            } else {
                // The pinned center is re-applied on every move event.
                if (fixedCenter) {
                    event.screenEvent.setFixedCenterPoint(lastTouchX, lastTouchY)
                }
                if (scaleHandleActive) {
                    val difference = event.screenEvent.obtainTransformDifference()
                    // Resize: the new radius is the grabbed radius plus twice the distance change,
                    // as the width extends on both sides of the fixed center; radius 300 with a
                    // change of 40 gives 380.
                    val size = scaleInterceptor.getDestinationRadiusFitted() +
                        difference.distanceChange(scaleInterceptor.getDestinationX(), scaleInterceptor.getDestinationY()) * 2.0f
                    // Lower limit of one font size at the current scale: font size 50 at source
                    // scale 2000 gives 100.
                    val minSize = textDrawer.fontSize() * spriteTransform.getSourceScale() / 1000.0f
                    transformedSprite.setDestinationRadiusAndScale(size.coerceAtLeast(minSize))
                    settings.width = transformedSprite.getSourceRadiusFittedNormalized()
                    difference.recycle()
                    updateTextWidth()
                } else {
                    // Move, scale and rotate start from spriteTransform, the state captured at
                    // touch down, and apply the event's difference.
                    transformedSprite.setDestination(
                        spriteTransform.getDestinationX(),
                        spriteTransform.getDestinationY(),
                        spriteTransform.getDestinationRadius(),
                        spriteTransform.getDestinationScale(),
                        spriteTransform.getDestinationRotation()
                    )
                    val difference = event.screenEvent.obtainTransformDifference()
                    pool.own(difference)
                    transformedSprite.translateDestination(difference.dx, difference.dy)
                    // Radius and scale change by the same factor so the text keeps its line breaks
                    // while growing.
                    transformedSprite.setDestinationRadius(transformedSprite.getDestinationRadius() * difference.scale)
                    transformedSprite.setDestinationScale(transformedSprite.getDestinationScale() * difference.scale)
                    transformedSprite.setDestinationRotation(
                        snappingHelper.calculateRotationSnapResult(
                            transformedSprite.getDestinationRotation() + difference.angleDiff,
                            difference.distance,
                            event.pointerCount() > 1 || fixedCenter
                        )
                    )
                    transformedSprite.setDestinationPoint(
                        snappingHelper.calculatePositionSnapResultX(transformedSprite.getDestinationX(), limitRect, screenBounds),
                        snappingHelper.calculatePositionSnapResultY(transformedSprite.getDestinationY(), limitRect, screenBounds)
                    )
                    // Keep the sprite center inside the limit rect
                    transformedSprite.setDestinationPoint(
                        MathUtils.clamp(transformedSprite.getDestinationX(), limitRect.getLeft(), limitRect.getRight()),
                        MathUtils.clamp(transformedSprite.getDestinationY(), limitRect.getTop(), limitRect.getBottom())
                    )
                    // The result is stored in normalized source units, independent of the current
                    // view.
                    settings.applyTextTransform(
                        transformedSprite.getSourceXNormalized(),
                        transformedSprite.getSourceYNormalized(),
                        transformedSprite.getSourceRotation(),
                        transformedSprite.getSourceScaleNormalized(),
                        transformedSprite.getSourceRadiusNormalized()
                    )
                    if (snappingHelper.hasSnapOffset()) {
                        spriteTransform.translateDestination(snappingHelper.snapX, snappingHelper.snapY)
                    }
                }
            }
            // Any handled event triggers a redraw so frame and sprite follow the finger.
            scheduleRedraw()
        }
        pool.recycle()
    }

    override fun isDoubleTapEnabled(): Boolean {
        return false
    }

    /**
     * The hit area is the sprite rect grown by ten density-scaled units, tested through the sprite
     * matrix and renderState.
     */
    override fun hitTest(event: TransformedMotionEvent): Boolean {
        val pool = RecyclableHolder.obtain()
        val hitRect = obtainTransformedRect(renderState)
        hitRect.expandBy(density * 10)
        pool.own(hitRect)
        val matrix = obtainSpriteMatrix()
        matrix.postConcat(renderState)
        pool.own(matrix)
        val hit = event.screenEvent.isHit(0, hitRect, matrix)
        pool.recycle()
        return hit
    }

    /**
     * Receives onStateChanged events only while attached; onDetachedFromUI removes the callback
     * again.
     */
    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        settings.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    /**
     * Marks the source size for reload and reconfigures the text completely, which also sets
     * ready.
     */
    override fun onRectChanged(rect: Rect) {
        setImageRect(showState.imageRect)
        spriteLimitDirty = true
        applyTextSettings()
    }

    /**
     * Returns false before setup; otherwise clears the busy flag and size memory so the next
     * refresh repaints.
     */
    override fun consumeReset(): Boolean {
        if (!ready) {
            return false
        }
        textureBusy = false
        lastTextureSize[0] = 0
        lastTextureSize[1] = 0
        return true
    }

    /**
     * Defaults shared by all instances: the snap values are read only when a renderer is
     * constructed, while enableOutline, autoSizeText and backgroundColor are read each time they
     * are used.
     */
    companion object {
        @JvmField
        var enableOutline: Boolean = false

        @JvmField
        var autoSizeText: Boolean = true

        @JvmField
        var backgroundColor: FloatArray = floatArrayOf(0.09411765f, 0.09411765f, 0.09411765f, 1.0f)

        @JvmField
        var snapRange: Float = 10.0f

        @JvmField
        var snapPaddingLeft: Float = 0.05f

        @JvmField
        var snapPaddingTop: Float = 0.05f

        @JvmField
        var snapPaddingRight: Float = 0.05f

        @JvmField
        var snapPaddingBottom: Float = 0.05f

        @JvmField
        var snapToVerticalCenter: Boolean = true

        @JvmField
        var snapToHorizontalCenter: Boolean = true

        @JvmField
        var rightAngleSnapPoints: FloatArray = floatArrayOf(0.0f, 90.0f, 180.0f, 270.0f, 360.0f)

        @JvmField
        var defaultRotationSnapPoints: FloatArray =
            floatArrayOf(0.0f, 45.0f, 90.0f, 135.0f, 180.0f, 225.0f, 270.0f, 315.0f, 360.0f)

        /**
         * Defaults to 45-degree steps; rightAngleSnapPoints offers 90-degree steps instead, and
         * both lists contain 0 and 360.
         */
        @JvmField
        var rotationSnapPoints: FloatArray = defaultRotationSnapPoints
    }
}
