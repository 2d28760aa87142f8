package render.request

import android.graphics.Bitmap
import app.geometry.Recyclable
import texture.ImageResult

/**
 * What an operation of the render chain made of a request.
 */
interface RenderResult : Recyclable {
    enum class ResultKind {
        None,
        GlTexture
    }

    /** false while the result is incomplete, e.g. while the source is still loading. */
    val isEnabled: Boolean

    /**
     * Tells which of the kinds this result is; None names no image kind.
     */
    val resultKind: ResultKind

    fun getResult(): ImageResult

    fun toBitmap(): Bitmap
}
