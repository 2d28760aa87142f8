package render.request

import app.geometry.Recyclable
import texture.ImageResult

/**
 * The result an operation of the render chain fills in.
 */
interface ResultBuilder : Recyclable {
    /**
     * Set false while the result is incomplete; RenderResult.isEnabled reads it back.
     */
    var isEnabled: Boolean

    fun setResult(result: ImageResult): ResultBuilder

    fun asResult(): RenderResult
}
