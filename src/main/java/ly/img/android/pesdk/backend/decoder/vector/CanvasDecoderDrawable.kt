/*
 * Base class for drawables that CanvasDecoder instantiates. Subclasses supply calculateSize and
 * draw, and size caches the first result of calculateSize.
 */
package ly.img.android.pesdk.backend.decoder.vector

import geometry.ImageSize
import app.state.events.StateBindable
import android.content.Context
import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Implement this Class if you want to use the CanvasDecoder
 */
abstract class CanvasDecoderDrawable(val context: Context? = null) : StateBindable {
    /**
     * Assigned only when a context is given and the lookup succeeds; otherwise reading it, or
     * assets, throws because it was never initialized.
     */
    override lateinit var stateHandler: StateHandler

    init {
        if (context != null) {
            try {
                stateHandler = StateHandler.findInViewContext(context)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    protected val assets: AssetConfig by lazy {
        stateHandler.obtainSettings(AssetConfig::class.java)
    }

    abstract fun calculateSize(): ImageSize

    abstract fun draw(canvas: Canvas)

    val size: ImageSize by lazy {
        calculateSize()
    }

}
