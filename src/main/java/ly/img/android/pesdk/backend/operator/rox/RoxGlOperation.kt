package ly.img.android.pesdk.backend.operator.rox

import render.request.RenderRequest
import render.request.ResultBuilder
import texture.ImageResult

/**
 * An operation of the render chain that makes a texture: [glSetup] prepares it on the render thread
 * until it succeeds, [doOperation] renders a request; a render that could not complete yet (e.g. the
 * source is still loading) calls [flagAsIncomplete], so its result counts as not done.
 */
abstract class RoxGlOperation : RoxOperation() {
    private var isSetUp = false
    private var isIncomplete = false

    /** @return false if the setup has to be tried again with the next render */
    protected open fun glSetup(): Boolean = true

    /** @return the texture rendered for [requested], or null for none */
    protected abstract fun doOperation(requested: RenderRequest): ImageResult?

    override fun setup() {
        isSetUp = glSetup()
    }

    override fun doOperation(requested: RenderRequest, result: ResultBuilder) {
        // A setup that returned false is retried before each render until it returns true.
        if (!isSetUp) {
            isSetUp = glSetup()
        }
        // Reset each render, so an earlier incomplete render does not disable this one.
        isIncomplete = false
        // A null texture is not passed on to the result.
        doOperation(requested)?.let { result.setResult(it) }
        if (isIncomplete) {
            // A result that was set stays set but is marked not enabled.
            result.isEnabled = false
        }
    }

    protected fun flagAsIncomplete() {
        isIncomplete = true
    }
}
