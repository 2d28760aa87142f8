package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.util.Log
import app.state.events.StateBindable
import context.AppContext
import ly.img.android.opengl.canvas.GlRenderThread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import render.request.Request
import render.request.RequestBuilder
import render.request.RequestResult
import render.request.RenderRequest
import render.request.RenderResult
import render.request.ResultBuilder
import texture.ImageResult
import kotlin.reflect.KProperty

/**
 * A node which define an operation.
 * In short: It's basically a filter.
 * This operator has access to the [StateHandler].
 * To obtain the source for this node, the operation will call the [requestSourceAsTexture] method.
 */
abstract class RoxOperation protected constructor() : GlRenderThread(), StateBindable {

    /**
     * A setup delegate. The initializer runs when the operation gets set up.
     * @param initializer The initializing delegate
     */
    protected inner class SetupInit<T : Any>(
            private val initializer: () -> T
    ) {

        /**
         * Holds the Uninitialized marker until initialize() runs, so get() before setup casts the
         * marker to T and fails.
         */
        private var value: Any? = Uninitialized

        init {
            // Registers itself during construction so render() can run every initializer before
            // setup(), in declaration order.
            setupBlocks.add(this)
        }

        @Suppress("UNCHECKED_CAST")
        fun get(): T = value as T

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = get()

        override fun toString(): String = get().toString()

        fun initialize() {
            value = initializer()
        }
    }

    // -------------------------------------------------------------------------------------------- //
    // ------------------------------------ Callback internals ------------------------------------ //
    // -------------------------------------------------------------------------------------------- //

    /**
     * A interface which gets called if the operation would like to tell the
     * controller something.
     */
    interface OperationCallback {

        /**
         * Called if the operation was changed and has set as dirty.
         */
        fun onDirty(op: RoxOperation)
    }

    // -------------------------------------------------------------------------------------------- //
    // ---------------------------------- private Properties: ------------------------------------- //
    // -------------------------------------------------------------------------------------------- //

    /**
     * Returns the display density of the device.
     */
    protected val uiDensity = AppContext.resources.displayMetrics.density

    private var canCache = true

    private var callback: OperationCallback? = null

    // Whether this operation was rendered to a headless texture
    var isHeadlessRendered = false
    private var prevOperation: RoxOperation? = null
    private var nextOperation: RoxOperation? = null

    private var prevExportOperation: RoxOperation? = null
    private var nextExportOperation: RoxOperation? = null

    private var cache = RequestResult.obtain()
    private var cachedRequest = Request.obtain()

    override lateinit var stateHandler: StateHandler

    private val setupBlocks = mutableListOf<SetupInit<*>>()

    // -------------------------------------------------------------------------------------------- //
    // ---------------------------------- public Properties: -------------------------------------- //
    // -------------------------------------------------------------------------------------------- //

    /**
     * The highest estimated memory consumption factor of this operation and all previous operations.
     */
    protected val necessaryMemory: Float
        get() {
            // Walks backwards through the preview chain only; the export chain is not considered.
            var op: RoxOperation? = this
            var necessaryMemory = 0f
            while (op != null) {
                necessaryMemory = Math.max(necessaryMemory, op.getEstimatedMemoryConsumptionFactor())
                op = op.prevOperation
            }

            return necessaryMemory
        }

    /**
     * The last operation in this chain.
     * Returns this Operation if [nextOperation] is null.
     */
    fun last(): RoxOperation {
        var op = this
        var next = op.nextOperation
        while (next != null) {
            op = next
            next = op.nextOperation
        }
        return op
    }

    /**
     * The last operation in this chain.
     * Returns this Operation if [nextExportOperation] is null.
     */
    fun lastAtExport(): RoxOperation {
        var op = this
        var next = op.nextExportOperation
        while (next != null) {
            op = next
            next = op.nextExportOperation
        }
        return op
    }

    // -------------------------------------------------------------------------------------------- //
    // ----------------------------------- Internal Methods --------------------------------------- //
    // -------------------------------------------------------------------------------------------- //

    /**
     * Set the OperationCallback to this operation.
     */
    fun setCallback(callback: OperationCallback) {
        this.callback = callback
    }

    open fun flagAsDirty() {
        this.isDirty = true
        callback?.onDirty(this)
    }

    // -------------------------------------------------------------------------------------------- //
    // ------------------------------ Bind Operations to each other ------------------------------- //
    // -------------------------------------------------------------------------------------------- //

    /**
     * Bind a next operation to this one.
     */
    fun setNextOperation(nextOperation: RoxOperation?) {
        // Sets the back link first, so the new operation can reach this one as its source. The old
        // next operation keeps its stale back link.
        nextOperation?.prevOperation = this
        this.nextOperation = nextOperation
    }

    /**
     * returns the next inner Operation.
     * Could be null.
     */
    fun getNextOperation(): RoxOperation? {
        return nextOperation
    }

    /**
     * Bind a next operation at export Mode to this one.
     */
    fun setNextExportOperation(nextExportOperation: RoxOperation?) {
        nextExportOperation?.prevExportOperation = this
        this.nextExportOperation = nextExportOperation
    }

    /**
     * returns the next RoxOperation if it exist or null.
     */
    fun getNextExportOperation(): RoxOperation? {
        return nextExportOperation
    }

    /**
     * Renders the last operation of the preview or export chain.
     */
    fun render(isPreviewMode: Boolean) {
        // Rendering always starts from the chain end, so each operation pulls its source from its
        // predecessor through requestSourceAnswer.
        val nextOp = if (isPreviewMode) nextOperation else nextExportOperation
        if (nextOp == null) {
            val request = Request.obtain()
            request.setPreviewMode(isPreviewMode)
            // The result and the request are obtained here and must be recycled here, since
            // nothing else keeps them.
            render(request).recycle()
            request.recycle()
        } else {
            if (isPreviewMode) {
                last().render(true)
            } else {
                lastAtExport().render(false)
            }
        }
    }

    // -------------------------------------------------------------------------------------------- //
    // ------------------------------------- Internal Renderer ------------------------------------ //
    // -------------------------------------------------------------------------------------------- //

    /**
     * The reductor will call the inner method 'doOperation()' to process the image.
     *
     * You may override the reductor to have access to the Request from the filter above.
     */
    protected open fun render(requested: RenderRequest): ResultBuilder {
        // Setup runs lazily on the first render on the render thread, and again after onRelease()
        // resets needSetup; the SetupInit values are created first so setup() can already use
        // them.
        if (needSetup) {
            needSetup = false

            @Suppress("LoopToCallChain")
            for (setupInit in setupBlocks) {
                setupInit.initialize()
            }

            setup()
        }

        val result = RequestResult.obtain()
        if (isDirtyFor(requested)) {
            // Cleared before doOperation so that a flagAsDirty() raised while rendering marks the
            // next request dirty again.
            isDirty = false

            doOperation(requested, result)

            // Only preview results are stored; export results are handed back without touching the
            // cache or cachedRequest.
            if (getCanCache() && requested.isPreviewMode) {
                cache.copyFrom(result)
                cachedRequest.copyFrom(requested)
            }
        } else {
            // Copies the cached result into a fresh result, so the caller can recycle what it gets
            // without emptying the cache.
            result.copyFrom(cache)
        }
        return result
    }

    /**
     * The cache is reused only when the chain can cache, this operation is clean, the request is a
     * preview matching the cached one, the cache is filled and no previous operation is dirty for
     * the same request. Export requests always re-render.
     */
    protected open fun isDirtyFor(requested: RenderRequest): Boolean =
            (!getCanCache() || isDirty || !requested.isPreviewMode || cache.isEmpty() || cachedRequest != requested || prevOperation?.isDirtyFor(requested) == true)

    /**
     * Processes the [requested] part of the source and writes the outcome into [result].
     */
    protected abstract fun doOperation(requested: RenderRequest, result: ResultBuilder)

    /**
     * The basic setup of the reductor.
     * This will be called (once) before the first request gets process
     */
    protected abstract fun setup()

    /**
     * Forces setup() and a full render the next time this operation renders.
     */
    override fun onRelease() {
        needSetup = true
        isDirty = true
    }

    /**
     * This should return a real number >= 0, witch indicated how many memory is roughly consumed by
     * the result of this filter.
     */
    protected abstract fun getEstimatedMemoryConsumptionFactor(): Float

    // -------------------------------------------------------------------------------------------- //
    // ------------------------------------- Helper Methods --------------------------------------- //
    // -------------------------------------------------------------------------------------------- //

    /**
     * The dirty aka cache invalid state of the Operator.
     * Normally [flagAsDirty] will set it also dirty. So you do not have to set it directly.
     */
    protected var isDirty = true


    protected fun hasPrevOperation(isExportMode: Boolean): Boolean {
        // Preview mode checks the preview back link and export mode the export back link.
        return !isExportMode && prevOperation != null || isExportMode && prevExportOperation != null
    }

    protected fun setCanCache(canCache: Boolean) {
        this.canCache = canCache
    }

    protected fun getCanCache(): Boolean {
        // Caching is allowed only if every previous operation allows it; the first operation of a
        // chain has no predecessor and decides alone.
        return this.canCache && (prevOperation?.getCanCache() ?: true)
    }

    protected var needSetup = true
        private set

    protected fun setCache(cache: RequestResult) {
        this.cache = cache
    }

    protected fun getCache(): RequestResult {
        return cache
    }

    protected fun setCachedRequest(cachedRequest: Request) {
        this.cachedRequest = cachedRequest
    }

    protected fun getCachedRequest(): Request {
        return cachedRequest
    }

    /**
     * Asks the previous operation of the current mode for the result of [request].
     * If there is none, an error gets logged and the previous preview operation is used.
     */
    protected open fun requestSourceAnswer(request: RequestBuilder): RenderResult {
        val requested = request.asRequest()
        // Preview requests follow the preview chain, export requests the export chain.
        val prev = if (requested.isPreviewMode) prevOperation else prevExportOperation
        val result: RenderResult? = if (prev != null) prev.render(requested).asResult() else null

        if (result != null) {
            return result
        } else {
            Log.e(
                    "Error",
                    "Missing previous operation for \"" + this::class.java.simpleName + "\"," +
                            " please specify a start operation e.g. a loader or a content generator"
            )

            // Fallback to the preview chain when the chain of the request mode has no predecessor;
            // if both are missing the !! throws.
            return prevOperation!!.render(requested).asResult()
        }
    }

    /**
     * Asks the previous operation for the source as texture.
     */
    open fun requestSourceAsTexture(request: RequestBuilder): ImageResult {
        val result = requestSourceAnswer(request)

        val texture = result.getResult()
        // The result is recycled as soon as its image is taken out, so callers get only the image.
        result.recycle()
        return texture
    }

    /**
     * Asks the previous operation for the source as texture.
     * Returns null if the previous operation delivered no result.
     */
    open fun requestSourceAsTextureOrNull(request: RequestBuilder): ImageResult? {
        val result = requestSourceAnswer(request)
        // A result of kind None yields null instead of an image.
        val texture = if (result.resultKind != RenderResult.ResultKind.None) result.getResult() else null

        result.recycle()
        return texture
    }

    /**
     * Asks the previous operation for the source as texture.
     * Returns null if the result is not enabled.
     */
    open fun requestSourceAsTextureIfDone(request: RequestBuilder): ImageResult? {
        val result = requestSourceAnswer(request)

        // A result that is not enabled yields null, even when it holds an image.
        val texture = if (result.isEnabled) result.getResult() else null
        result.recycle()
        return texture
    }

    open fun requestSourceAsBitmap(request: RequestBuilder): Bitmap {
        val result = requestSourceAnswer(request)
        val bitmap = result.toBitmap()

        result.recycle()
        return bitmap
    }

    fun requestSourceAsTexture(dependOn: RenderRequest, block: RequestBuilder.() -> Unit): ImageResult {
        // The new request starts as a copy of dependOn and block then changes only what differs.
        val request = Request.obtain(dependOn)
        block.invoke(request)

        val result = requestSourceAsTexture(request)
        request.recycle()
        return result
    }

    fun sourceTextureAsRequested(dependOn: RenderRequest): ImageResult {
        val request = Request.obtain(dependOn)
        val result = requestSourceAsTexture(request)
        request.recycle()
        return result
    }

    protected fun sourceTextureAsRequestedOrNull(dependOn: RenderRequest): ImageResult? {
        // The check uses the chain of the request mode, so this returns null at a chain start
        // instead of logging an error.
        return if (hasPrevOperation(!dependOn.isPreviewMode)) {
            val request = Request.obtain(dependOn)
            val result = requestSourceAsTextureOrNull(request)
            request.recycle()
            result
        } else {
            null
        }
    }

    /**
     * Called when the operator gets released.
     */
    open fun onOperatorReleased() {
    }

    override fun bindStateHandler(stateHandler: StateHandler) {
        // Explicitly takes the StateBindable implementation, since the class inherits from both
        // GlRenderThread and StateBindable.
        super<StateBindable>.bindStateHandler(stateHandler)
    }

    // -------------------------------------------------------------------------------------------- //
    // ------------------------------------- Internal Hacks --------------------------------------- //
    // -------------------------------------------------------------------------------------------- //

    /**
     * Marks a [SetupInit] value which was not initialized yet.
     */
    object Uninitialized
}
