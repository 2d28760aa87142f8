package render.request

import app.geometry.MultiRect
import app.geometry.PooledMatrix
import app.geometry.Recyclable
import app.geometry.RecyclableHolder

/**
 * A request being put together for the previous operation of the render chain.
 */
interface RequestBuilder : Recyclable {
    /**
     * Each setter returns the builder so calls can be chained, ending with asRequest.
     */
    fun setPreviewMode(previewMode: Boolean): RequestBuilder

    fun setRegion(rect: MultiRect): RequestBuilder

    fun withScale(scale: Float): RequestBuilder

    /** The transformation from image pixels into the space of the region. */
    fun setTransformation(matrix: PooledMatrix): RequestBuilder

    fun asRequest(): RenderRequest

    /**
     * obtainIn gets a builder through Request.obtain, tied to scope for recycling.
     */
    companion object {
        /** A request whose recycling [scope] takes care of. */
        @JvmStatic
        fun obtainIn(scope: RecyclableHolder): RequestBuilder = Request.obtain(scope)
    }
}
