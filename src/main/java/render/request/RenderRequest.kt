package render.request

import app.geometry.MultiRect
import app.geometry.PooledMatrix
import app.geometry.Recyclable

/**
 * What an operation of the render chain is asked for: a region of the image, at a scale, for the
 * preview or for the export.
 */
interface RenderRequest : Recyclable {
    /**
     * isFinal defaults to the opposite of this flag.
     */
    val isPreviewMode: Boolean

    /** true for the export, which must render completely. */
    val isFinal: Boolean
        get() = !isPreviewMode

    /** The requested region, in image pixels. */
    val region: MultiRect

    val transformation: PooledMatrix

    /** Image pixels per result pixel. */
    val totalScale: Float

    /** The size of the result in pixels. */
    val width: Int
    /**
     * With totalScale s, a region w image pixels wide gives a result about w / s wide. For
     * example, 1000 at scale 4 gives 250.
     */
    val height: Int
}
