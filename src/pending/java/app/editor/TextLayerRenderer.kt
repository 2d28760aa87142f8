package app.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import app.events.SettingsListener
import app.geometry.MultiRect
import app.geometry.PooledMatrix
import app.geometry.RecyclerPool
import app.image.ImageSize
import app.snapping.SnappingHelper
import app.ui.frame.HandleElement
import app.ui.frame.SpriteFrame
import grapheme.TextDrawer
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.canvas.i_2
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.opengl.textures.g_2
import ly.img.android.pesdk.backend.layer.base.h_2
import ly.img.android.pesdk.backend.model.config.f_2
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.c_2
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.utils.C_2
import ly.img.android.pesdk.utils.T_2
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.U_2
import ly.img.android.pesdk.utils.b0_2
import ly.img.android.pesdk.utils.u_2
import ly.img.android.pesdk.utils.v_2
import render.request.RenderRequest
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.roundToInt

/**
 * Renders one text layer into a GL texture, draws its frame and snapping guides, and turns touch
 * gestures into changes to the layer settings.
 */
open class TextLayerRenderer constructor(
    stateHandler: c_2,
    private val settings: TextLayerSettings
) : GlLayerBase(stateHandler, settings), SettingsListener {

    private var lastTouchX: Float = 0.0f
    private var lastTouchY: Float = 0.0f
    private var scaleHandleActive: Boolean = false
    private var fixedCenter: Boolean = false
    private var ready: Boolean = false
    private var textureRendered: Boolean = false

    @Volatile
    private var refreshPending: Boolean = false

    @Volatile
    private var textureBusy: Boolean = false

    private var outlineSupported: Boolean = false

    private val transformSettings: TransformSettings by lazy {
        getStateHandler().o(TransformSettings::class.java)
    }
    private val loadState: LoadState by lazy {
        getStateHandler().o(LoadState::class.java)
    }
    private val taskName = "TextRenderer" + System.identityHashCode(this)
    private var transformedSprite = U_2()
    private var spriteTransform = U_2()
    private var scaleInterceptor = U_2()
    private var spriteLimitDirty: Boolean = true

    // Reloads the image size whenever it was flagged dirty or is not known yet
    private val imageSizeCache = C_2({ size: ImageSize -> spriteLimitDirty || size.isZero() }) {
        spriteLimitDirty = false
        loadState.L()
    }
    private var textureSize = intArrayOf(0, 0)
    private var lastTextureSize = intArrayOf(0, 0)
    private val textDrawer = TextDrawer()
    private val outerSpaceColor = Paint()
    private val spriteFrame = SpriteFrame()
    private val snappingHelper = SnappingHelper(
        snapRange,
        snapPaddingTop,
        snapPaddingLeft,
        snapPaddingRight,
        snapPaddingBottom,
        snapToHorizontalCenter,
        snapToVerticalCenter,
        rotationSnapPoints,
        stateHandler
    )
    private val glTexture: GlCanvasTexture by h_2.a_2 {
        GlCanvasTexture().also { g_2.C(it, 9729, 0, 2, null) }
    }
    private val glLayerRect: GlLayerRect by h_2.a_2(::GlLayerRect)
    private val glProgramSticker: GlProgramStickerDraw by h_2.a_2(::GlProgramStickerDraw)
    private val renderLock = ReentrantLock()

    // Draws the text into the GL texture on a worker thread
    private val textDrawTask: ThreadUtils.g_2 = object : ThreadUtils.g_2(taskName + System.identityHashCode(null)) {
        override fun run() {
            renderLock.withLock {
                try {
                    if (isGlBased) {
                        val workerSafeTextDrawer = textDrawer.workerSafe().obtainDrawer()
                        val realRect = workerSafeTextDrawer.obtainRealRectWithBounds()
                        val width = v_2.c(textureSize[0], 1, 2048)
                        val height = v_2.c(textureSize[1], 1, 2048)
                        // Texture drawing is skipped when either dimension is below 1, and
                        // textureRendered stays unchanged.
                        if (width >= 1 && height >= 1) {
                            val texture = glTexture
                            texture.K(width, height)
                            val textureCanvas = texture.O()
                            if (textureCanvas != null) {
                                try {
                                    textureCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
                                    // This maps the real text rect onto the texture. A
                                    // 400-unit-wide rect in a 200-pixel texture gives a scale of
                                    // 0.5.
                                    textureCanvas.scale(width / realRect.width(), height / realRect.height())
                                    drawTextWithOutline(textureCanvas, settings.j1(), workerSafeTextDrawer)
                                } finally {
                                    texture.P()
                                }
                            }
                            textureRendered = true
                        }
                        realRect.recycle()
                    }
                } finally {
                    // Clearing the busy flag in finally means a draw that throws still lets later
                    // refreshes through instead of leaving them queued for good.
                    textureBusy = false
                    // Posting the refresh task after every draw attempt is what runs a refresh
                    // that arrived while this draw was in progress.
                    refreshTask.a()
                }
            }
        }
    }

    private val refreshTask: ThreadUtils.f_2 = object : ThreadUtils.f_2() {
        override fun run() {
            requestRender()
            // A refresh requested while the texture was busy is executed now
            if (refreshPending) {
                refreshPending = false
                refreshTexture()
            }
        }
    }

    private val loadBitmapCacheTask: ThreadUtils.f_2 = object : ThreadUtils.f_2() {
        override fun run() {
            loadBitmapCache()
        }
    }

    private val fontLoadTask: ThreadUtils.h_2 = object : ThreadUtils.h_2(
        "FontLoader_" + System.identityHashCode(this@TextLayerRenderer) + System.identityHashCode(null)
    ) {
        override fun run() {
            settings.j1().g()
            object : ThreadUtils.f_2() {
                override fun run() {
                    refreshTexture()
                }
            }.a()
        }
    }

    init {
        setWillDrawUi(true)
        // Fonts load in the background. The refresh posted afterward does nothing until
        // applyTextSettings has marked the renderer ready.
        fontLoadTask.c()
    }

    private val bitmapPaint = Paint().apply { isFilterBitmap = true }

    private val textConfig: f_2 get() = settings.j1()

    private val imageSize: ImageSize get() = imageSizeCache.value

    private val fontScale: Float get() = textDrawer.fontSize() / 5

    private fun applyTextSettings() {
        val config = settings.j1()
        val text = config.e()
        val drawer = textDrawer
        val paint = drawer.textPaint()
        paint.typeface = config.f()
        paint.textAlign = config.a()
        drawer.setup(text, false, paint)
        // Outlines are drawn only when enabled globally and the drawer reports that the text needs
        // one.
        outlineSupported = enableOutline && TextDrawer.needsOutline(text)
        if (settings.V0()) {
            updateTextWidth()
        } else {
            resetSpritePosition()
        }
        textDrawer.update()
        refreshTexture()
        ready = true
        requestRender()
    }

    private fun obtainTextBounds(): MultiRect =
        if (ThreadUtils.q()) {
            textDrawer.obtainBounds(MultiRect.obtain())
        } else {
            textDrawer.workerSafe().obtainBounds(MultiRect.obtain())
        }

    private fun updateUiFrame() {
        obtainTransformedRect(transformation())
        val vector = U_2.K.a()
        vector.w0(transformation(), imageSize.width, imageSize.height)
        vector.m0(settings.R0(), settings.S0(), settings.m1(), settings.k1(), settings.U0())
        val unusedRect = MultiRect.obtain()
        spriteFrame.setTransformation(transformation())
        spriteFrame.setPosition(vector.V(), vector.W())
        spriteFrame.setRotation(vector.Y())
        unusedRect.recycle()
        val spriteRect = obtainTransformedRect(transformation())
        spriteFrame.setSize(spriteRect.width(), spriteRect.height())
        spriteRect.recycle()
        vector.z()
    }

    override fun onShowStateChanged(showState: EditorShowState) {
        super.onShowStateChanged(showState)
    }

    /**
     * Both the worker draw task and the render path call this. Synchronizing keeps them from
     * changing the shared outerSpaceColor and drawer paint at the same time.
     */
    @Synchronized
    open fun drawTextWithOutline(canvas: Canvas, config: f_2, workerSafe: TextDrawer.WorkerSafeDrawer) {
        val paint = workerSafe.paint()
        outerSpaceColor.color = config.b()
        val dstRect = workerSafe.obtainRealRectWithBounds()
        canvas.save()
        try {
            // Shifting by the rect's top-left draws the text with its bounds starting at the
            // canvas origin, which is what the callers' scale and matrix expect.
            canvas.translate(-dstRect.getLeft(), -dstRect.getTop())
            canvas.drawRect(dstRect, outerSpaceColor)
            if (outlineSupported) {
                // The outline is drawn into a bitmap at a quarter of the size and stretched back
                // into dstRect. A 400x100 rect gives a 100x25 bitmap.
                val downscale = 4f
                val outTex = Bitmap.createBitmap(
                    (dstRect.getWidth() / downscale).roundToInt(),
                    (dstRect.getHeight() / downscale).roundToInt(),
                    Bitmap.Config.ARGB_8888
                )
                val outlineCanvas = Canvas(outTex)
                outlineCanvas.save()
                val inverseScale = 1.0f / downscale
                outlineCanvas.scale(inverseScale, inverseScale)
                outlineCanvas.translate(-dstRect.getLeft(), -dstRect.getTop())
                // -1 is opaque white in ARGB.
                paint.color = -1
                workerSafe.draw(outlineCanvas, true)
                // Cut the stroked text out of the filled text to keep only the outline
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                paint.style = Paint.Style.FILL_AND_STROKE
                // The canvas is scaled by 1/4, so a stroke of 8 text units covers 2 bitmap pixels.
                paint.strokeWidth = downscale * 2
                workerSafe.draw(outlineCanvas, false)
                paint.style = Paint.Style.FILL
                // The paint belongs to the drawer and is used again for the final fill, so style
                // and xfermode are reset before that draw.
                paint.xfermode = null
                outlineCanvas.restore()
                canvas.drawBitmap(outTex, null, dstRect, bitmapPaint)
            }
            // dstRect is not used after this point, so it is recycled before the final text draw.
            dstRect.recycle()
            paint.color = config.c()
            workerSafe.draw(canvas, false)
        } finally {
            canvas.restore()
        }
    }

    override fun onRebound() {
        refreshTexture(true)
    }

    override fun onRender(requested: RenderRequest) {
        val pool = RecyclerPool.FACTORY.obtain()
        // Preview rendering with a surface uses the texture the worker draws. Otherwise the text
        // is drawn here, at the size of the requested region.
        val asPostProcess: Boolean = requested.isPreviewMode() && !isSurfaceMissing
        val sourceRect: MultiRect = requested.requestedRegion()
        val spriteRect: MultiRect = obtainTransformedRect(requested.transformation())
        pool.recyclables().add(spriteRect)
        pool.register(spriteRect)
        // In preview mode nothing is drawn until the worker has produced a texture at least once.
        if (textureRendered || !asPostProcess) {
            val spriteRectScreen: MultiRect = transformSettings.c1(requested.transformation())
            pool.recyclables().add(spriteRectScreen)
            pool.register(spriteRectScreen)
            val spriteMatrix: PooledMatrix = obtainSpriteMatrix()
            pool.recyclables().add(spriteMatrix)
            pool.register(spriteMatrix)
            spriteMatrix.postConcat(requested.transformation())
            if (asPostProcess) {
                glLayerRect.k(spriteRect, spriteMatrix, sourceRect)
                glLayerRect.j(spriteRect, spriteMatrix, spriteRectScreen)
                // Each preview frame asks for a texture update. The size threshold in
                // updateBitmapSize keeps this from redrawing on every frame.
                loadBitmapCacheTask.a()
            } else {
                val workerSafe = textDrawer.workerSafe().obtainDrawer()
                glLayerRect.k(sourceRect, null, sourceRect)
                glLayerRect.j(sourceRect, null, spriteRectScreen)
                // These start as the corners of the unit square and are overwritten by fillCorners
                // below.
                val sourcePoints = floatArrayOf(-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f)
                val destinationPoints = floatArrayOf(-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f)
                val textMatrix = PooledMatrix.obtainIn(pool)
                val textBounds = workerSafe.obtainRealRectWithBounds()
                pool.recyclables().add(textBounds)
                pool.register(textBounds)
                // The bounds are moved to the origin to match the translation applied in
                // drawTextWithOutline.
                textBounds.offset(-textBounds.getLeft(), -textBounds.getTop())
                textBounds.fillCorners(sourcePoints)
                spriteRect.fillCorners(destinationPoints)
                // Text-space corners are mapped to the sprite rect, then through the sprite
                // matrix, then shifted so the requested region starts at the texture origin.
                textMatrix.setPointMapping(sourcePoints, destinationPoints)
                textMatrix.postConcat(spriteMatrix)
                textMatrix.postTranslate(-sourceRect.getLeft(), -sourceRect.getTop())
                // A region no larger than 1 pixel in both directions leaves the texture unchanged.
                if (sourceRect.getWidth() > 1.0f || sourceRect.getHeight() > 1.0f) {
                    val texture = glTexture
                    texture.K(sourceRect.getWidth().roundToInt(), sourceRect.getHeight().roundToInt())
                    val textureCanvas = texture.O()
                    if (textureCanvas != null) {
                        try {
                            textureCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
                            textureCanvas.setMatrix(textMatrix)
                            drawTextWithOutline(textureCanvas, settings.j1(), workerSafe)
                        } finally {
                            texture.P()
                        }
                    } else {
                        // The pool must be recycled before this early return, because the recycle
                        // call at the end of the method is skipped.
                        flagAsIncomplete()
                        pool.recycle()
                        return
                    }
                }
            }
            // The center is given as a fraction of the region. A sprite centered at x = 500 in a
            // 1000-wide region gives 0.5.
            val cx = spriteRectScreen.centerX() / sourceRect.getWidth()
            val cy = spriteRectScreen.centerY() / sourceRect.getHeight()
            val ratio = sourceRect.getWidth() / sourceRect.getHeight()
            val absWidth = spriteRectScreen.getWidth() / sourceRect.getWidth()
            val absHeight = spriteRectScreen.getHeight() / sourceRect.getHeight()
            // If the texture has no content, the frame is marked incomplete and textureRendered is
            // reset, so the preview waits for a fresh draw.
            if (!glTexture.N()) {
                flagAsIncomplete()
                textureRendered = false
            } else {
                i_2.x(glProgramSticker, glTexture.v(), null, 0, 6, null)
                val layerRect = glLayerRect
                val program = glProgramSticker
                layerRect.e(program)
                program.D(glTexture)
                program.H(settings.C0())
                program.F(backgroundColor)
                program.E(ratio)
                program.G(cx, cy, absWidth, absHeight)
                layerRect.i()
                layerRect.d()
            }
        }
        pool.recycle()
    }

    override fun resetState() {
        super.resetState()
        textureBusy = false
        lastTextureSize[0] = 0
        lastTextureSize[1] = 0
        requestRender()
    }

    // Texture sizes are clamped to 128..2048 and only redrawn when they change by more than 128 pixels
    open fun updateBitmapSize(width: Int, height: Int, force: Boolean) {
        if ((force || isGlBased) && !isSurfaceMissing) {
            val clampedWidth = v_2.c(width, 128, 2048)
            val clampedHeight = v_2.c(height, 128, 2048)
            val lastWidth = lastTextureSize[0]
            // A zero in either stored dimension counts as "never drawn", which forces a redraw
            // whatever the new size is.
            val isInitial = !(lastWidth != 0 && lastTextureSize[1] != 0)
            // With a stored width of 500, a new width of 600 (difference 100) keeps the old
            // texture, while 700 (difference 200) triggers a redraw.
            val widthChanged = 128 < Math.abs(width - lastWidth)
            val heightChanged = 128 < Math.abs(height - lastTextureSize[1])
            if (!isInitial && !widthChanged && !heightChanged) {
                // No draw task is started on this path, so the busy flag must be cleared here or
                // every later refresh would only be marked pending.
                textureBusy = false
            } else {
                lastTextureSize[0] = clampedWidth
                lastTextureSize[1] = clampedHeight
                textureSize[0] = clampedWidth
                textureSize[1] = clampedHeight
                // A forced update draws synchronously on the calling thread; otherwise the draw is
                // queued on the worker task.
                if (force) {
                    textDrawTask.run()
                } else {
                    textDrawTask.c()
                }
            }
        }
    }

    open fun loadBitmapCache(force: Boolean = false) {
        // This reads as (!force && !isGlBased) || isSurfaceMissing, so a missing surface skips the
        // update even when forced. The busy flag is still cleared so refreshes are not blocked.
        if (!force && !isGlBased || isSurfaceMissing) {
            textureBusy = false
        } else {
            val transformedRect = obtainTransformedRect(transformation())
            updateBitmapSize(transformedRect.getWidth().roundToInt(), transformedRect.getHeight().roundToInt(), force)
            transformedRect.recycle()
        }
    }

    open fun obtainTransformedRect(transformation: PooledMatrix): MultiRect {
        val vector = obtainSpriteVector(transformation)
        // Dividing by 1000 matches the factor 1000 in updateTextWidth, which converts between the
        // two units.
        val scale = vector.T() / 1000.0f
        val rect = obtainTextBounds()
        // Half of right and bottom is subtracted, which centers the rect on the origin when its
        // left and top are zero.
        rect.offset(-rect.getRight() / 2, -rect.getBottom() / 2)
        rect.addMargin(fontScale)
        rect.scale(scale)
        vector.z()
        return rect
    }

    open fun obtainSpriteMatrix(): PooledMatrix {
        val vector = obtainSpriteVector(null)
        val matrix = PooledMatrix.obtain()
        matrix.postTranslate(vector.V(), vector.W())
        // The mirror is applied around the sprite center before rotation. Reversing the order
        // would mirror the rotation angle too.
        if (settings.W0()) {
            matrix.postScale(-1.0f, 1.0f, vector.V(), vector.W())
        }
        matrix.postRotate(vector.Y(), vector.V(), vector.W())
        vector.z()
        return matrix
    }

    open fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        val vector = obtainSpriteVector(transformation())
        val rect = obtainTextBounds()
        val scale = vector.G() / 1000.0f
        rect.offset(-rect.getRight() / 2, -rect.getBottom() / 2)
        rect.addMargin(fontScale)
        rect.scale(scale)
        // The rect is recentered after the margin and scale so the matrix below can place it at
        // the sprite position.
        rect.offset(-rect.centerX(), -rect.centerY())
        val matrix = PooledMatrix.obtain()
        matrix.postTranslate(vector.I(), vector.J())
        if (settings.W0()) {
            matrix.postScale(-1.0f, 1.0f, vector.I(), vector.J())
        }
        if (withRotation) {
            matrix.postRotate(vector.L(), vector.I(), vector.J())
        }
        matrix.mapRect(rect)
        matrix.recycle()
        vector.z()
        return rect
    }

    open fun obtainSpriteVector(transformation: PooledMatrix?): U_2 {
        val vector = U_2.K.a()
        vector.w0(transformation, imageSize.width, imageSize.height)
        vector.m0(settings.R0(), settings.S0(), settings.m1(), settings.k1(), settings.U0())
        return vector
    }

    fun syncHorizontalFlip(transformSettings: TransformSettings) {
        if (transformSettings.Y0() != settings.W0()) {
            settings.z0()
        }
    }

    open fun refreshTexture(force: Boolean = false) {
        // Refreshes are ignored until applyTextSettings has run once. This includes the refresh
        // posted by the font loader.
        if (!ready) {
            return
        }
        // While a draw is in progress, repeated refresh requests collapse into one pending flag,
        // which the refresh task picks up once the draw finishes.
        if (textureBusy && !force) {
            refreshPending = true
        } else {
            textureBusy = true
            // Zeroing the last size makes the next updateBitmapSize treat the size as initial, so
            // the texture is always redrawn after a refresh.
            lastTextureSize[0] = 0
            lastTextureSize[1] = 0
            val paint = textDrawer.textPaint()
            // The drawer is only given new text and typeface when one of them differs from the
            // config. Otherwise only the width is recomputed.
            val typefaceUnchanged = paint.typeface == textConfig.f()
            val textUnchanged = textDrawer.text() == textConfig.e()
            if (!textUnchanged) {
                outlineSupported = enableOutline && TextDrawer.needsOutline(textConfig.e())
            }
            paint.textAlign = textConfig.a()
            if (typefaceUnchanged && textUnchanged) {
                // A negative width setting selects fitting the text to the screen instead of
                // keeping the current width.
                if (settings.m1() < 0.0) {
                    fitTextToBounds()
                } else {
                    updateTextWidth()
                }
            } else {
                paint.typeface = textConfig.f()
                textDrawer.setAutoSize(autoSizeText)
                textDrawer.setText(textConfig.e(), autoSizeText)
                if (autoSizeText) {
                    fitTextToBounds()
                } else {
                    updateTextWidth()
                }
            }
            textDrawer.update()
            loadBitmapCache(force)
            requestRender()
        }
    }

    protected fun fitTextToBounds() {
        val vector = obtainSpriteVector(transformation())
        transformedSprite.w0(transformation(), imageSize.width, imageSize.height)
        val screenRect = showState.E0()
        val scale = vector.T() / 1000.0f
        // The text is measured at the screen width expressed in text units, then scaled back to
        // sprite units.
        transformedSprite.s0(textDrawer.measureSize((screenRect.getWidth() / scale).roundToInt()) * scale)
        screenRect.recycle()
        settings.s1(transformedSprite.Q())
        vector.z()
    }

    // Centers the sprite on the visible screen area
    protected open fun resetSpritePosition() {
        val pool = RecyclerPool.FACTORY.obtain()
        val vector = obtainSpriteVector(transformation())
        pool.recyclables().add(vector)
        pool.register(vector)
        val screenRect = showState.E0()
        pool.recyclables().add(screenRect)
        pool.register(screenRect)
        vector.e0(
            screenRect.centerX(),
            screenRect.centerY(),
            Math.min(screenRect.getWidth(), screenRect.getHeight()) * 0.75f,
            0.05f * Math.min(screenRect.getWidth(), screenRect.getHeight()),
            0.0f
        )
        settings.p1(vector.O(), vector.P(), vector.Y(), vector.N(), vector.R())
        // A mirror state that differs from the transform's flip state is toggled to match before
        // fitting.
        if (transformSettings.Y0() != settings.W0()) {
            settings.A0()
        }
        fitTextToBounds()
        pool.recycle()
    }

    fun updateTextWidth() {
        val vector = obtainSpriteVector(transformation())
        // With Z = 300 and T = 500 the text width becomes 300 * 1000 / 500 = 600.
        textDrawer.setWidth((vector.Z() * 1000.0f / vector.T()).roundToInt())
        vector.z()
    }

    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (settings.p0()) {
            val pool = RecyclerPool.FACTORY.obtain()
            val helper = snappingHelper
            val bounds = obtainSpriteScreenBounds(false)
            pool.recyclables().add(bounds)
            pool.register(bounds)
            val rotatedBounds = obtainSpriteScreenBounds(true)
            pool.recyclables().add(rotatedBounds)
            pool.register(rotatedBounds)
            val vector = obtainSpriteVector(transformation())
            pool.recyclables().add(vector)
            pool.register(vector)
            val screenRect = showState.E0()
            pool.recyclables().add(screenRect)
            pool.register(screenRect)
            helper.drawGuides(canvas, vector, bounds, rotatedBounds, screenRect)
            pool.recycle()
            updateUiFrame()
            spriteFrame.draw(canvas)
        }
    }

    override fun onSettingsEvent(event: String) {
        if (isGlBased) {
            when (event) {
                "TextLayerSettings.CONFIG",
                "TextLayerSettings.BOUNDING_BOX",
                "TextLayerSettings.STATE_REVERTED" -> refreshTexture()

                "TextLayerSettings.SpriteLayer.COLOR_FILTER",
                "TextLayerSettings.SpriteLayer.POSITION",
                "TextLayerSettings.EDIT_MODE",
                "TextLayerSettings.SpriteLayer.PLACEMENT_INVALID" -> requestRender()
            }
        }
    }

    override fun onScreenEvent(event: T_2) {
        val pool = RecyclerPool.FACTORY.obtain()
        if (isTouchEnabled()) {
            updateUiFrame()
            spriteTransform.w0(transformation(), imageSize.width, imageSize.height)
            transformedSprite.w0(transformation(), imageSize.width, imageSize.height)
            scaleInterceptor.w0(transformation(), imageSize.width, imageSize.height)
            val screenBounds = obtainSpriteScreenBounds(false)
            pool.recyclables().add(screenBounds)
            pool.register(screenBounds)
            val limitRect = showState.k0(transformation(), MultiRect.obtainIn(pool))
            if (event.I()) {
                spriteTransform.m0(settings.R0(), settings.S0(), settings.m1(), settings.k1(), settings.U0())
                val position = event.E().C(0)
                val element = spriteFrame.findElementAt(position)
                if (element != null && element.type() == SpriteFrame.SCALE_HANDLE) {
                    scaleHandleActive = true
                    fixedCenter = true
                    val handleVector = spriteFrame.obtainHandleVector()
                    U_2.q0(handleVector, element.x(), element.y(), 0.0f, 4, null)
                    U_2.f0(scaleInterceptor, handleVector.I(), handleVector.J(), 0.0f, 0.0f, 12, null)
                    handleVector.z()
                    scaleInterceptor.n0(settings.m1())
                } else {
                    scaleHandleActive = false
                    fixedCenter = element is HandleElement
                }
                // A fixed center pins the gesture pivot to the sprite center, so scaling and
                // rotating happen around it.
                if (fixedCenter) {
                    lastTouchX = spriteTransform.I()
                    lastTouchY = spriteTransform.J()
                    event.E().T(lastTouchX, lastTouchY)
                }
                val difference = event.E().Q()
                pool.recyclables().add(difference)
                pool.register(difference)
                val angleDifference = difference.m
                U_2.f0(
                    spriteTransform,
                    snappingHelper.startSnapX(spriteTransform.I(), limitRect, screenBounds),
                    snappingHelper.startSnapY(spriteTransform.J(), limitRect, screenBounds),
                    0.0f,
                    snappingHelper.startSnapRotation(spriteTransform.L(), angleDifference),
                    4,
                    null
                )
                snappingHelper.reset()
            } else if (event.L()) {
                snappingHelper.reset()
            } else {
                if (fixedCenter) {
                    event.E().T(lastTouchX, lastTouchY)
                }
                if (scaleHandleActive) {
                    val difference = event.E().Q()
                    // The handle's distance is doubled because the center stays fixed and the size
                    // grows on both sides.
                    val size = scaleInterceptor.K() +
                        b0_2.b(difference, scaleInterceptor.I(), scaleInterceptor.J()) * 2.0f
                    // The sprite is never sized smaller than one font size in sprite units.
                    val minSize = textDrawer.fontSize() * spriteTransform.T() / 1000.0f
                    transformedSprite.j0(size.coerceAtLeast(minSize))
                    settings.s1(transformedSprite.Q())
                    difference.z()
                    updateTextWidth()
                } else {
                    transformedSprite.e0(
                        spriteTransform.I(),
                        spriteTransform.J(),
                        spriteTransform.M(),
                        spriteTransform.G(),
                        spriteTransform.L()
                    )
                    val difference = event.E().Q()
                    pool.recyclables().add(difference)
                    pool.register(difference)
                    transformedSprite.i0(difference.p, difference.q)
                    transformedSprite.l0(transformedSprite.M() * difference.r)
                    transformedSprite.g0(transformedSprite.G() * difference.r)
                    transformedSprite.k0(
                        snappingHelper.snapRotation(
                            transformedSprite.L() + difference.o,
                            difference.m,
                            event.B() > 1 || fixedCenter
                        )
                    )
                    transformedSprite.h0(
                        snappingHelper.snapX(transformedSprite.I(), limitRect, screenBounds),
                        snappingHelper.snapY(transformedSprite.J(), limitRect, screenBounds)
                    )
                    // Keep the sprite center inside the limit rect
                    transformedSprite.h0(
                        u_2.b(transformedSprite.I(), limitRect.getLeft(), limitRect.getRight()),
                        u_2.b(transformedSprite.J(), limitRect.getTop(), limitRect.getBottom())
                    )
                    settings.p1(
                        transformedSprite.O(),
                        transformedSprite.P(),
                        transformedSprite.Y(),
                        transformedSprite.N(),
                        transformedSprite.R()
                    )
                    // The snapping offset is fed back into the start transform so later moves
                    // continue from the snapped position.
                    if (snappingHelper.hasOffset()) {
                        spriteTransform.i0(snappingHelper.offsetX(), snappingHelper.offsetY())
                    }
                }
            }
            requestRender()
        }
        pool.recycle()
    }

    override fun isInteractive(): Boolean {
        return false
    }

    override fun isHit(event: T_2): Boolean {
        val pool = RecyclerPool.FACTORY.obtain()
        val hitRect = obtainTransformedRect(transformation())
        // The hit area is widened by 10 density units beyond the text bounds.
        hitRect.addMargin(uiDensity * 10)
        pool.recyclables().add(hitRect)
        pool.register(hitRect)
        val matrix = obtainSpriteMatrix()
        matrix.postConcat(transformation())
        pool.recyclables().add(matrix)
        pool.register(matrix)
        val hit = event.J(0, hitRect, matrix)
        pool.recycle()
        return hit
    }

    override fun onAttachedToUI(stateHandler: c_2) {
        super.onAttachedToUI(stateHandler)
        settings.b(this)
    }

    override fun onDetachedFromUI(stateHandler: c_2) {
        super.onDetachedFromUI(stateHandler)
        settings.G(this)
    }

    override fun onBoundsChanged(rect: Rect) {
        setImageRect(showState.G0())
        // The dirty flag must be set before applyTextSettings, so imageSize reloads for the new
        // bounds.
        spriteLimitDirty = true
        applyTextSettings()
    }

    override fun consumeReset(): Boolean {
        if (!ready) {
            return false
        }
        // Clearing the busy flag and the stored size lets the next refresh draw again from
        // scratch.
        textureBusy = false
        lastTextureSize[0] = 0
        lastTextureSize[1] = 0
        return true
    }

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
         * The snapping helper receives this value when the renderer is constructed.
         */
        @JvmField
        var rotationSnapPoints: FloatArray = defaultRotationSnapPoints
    }
}
