package app.editor

import android.graphics.Canvas
import android.graphics.Rect
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * The base of a layer that shows one layer settings (a sprite such as a text) on the image: it is
 * rendered into the image by the GL renderer ([onRender]), may draw handles over it on the canvas of
 * the editor view ([onDrawUI], if [setWillDrawUi]) and takes the touches on it while its settings
 * are selected ([isTouchEnabled]).
 */
abstract class GlLayerBase(stateHandler: StateHandler, private val layerSettings: AbsLayerSettings) : GlLayer(stateHandler) {

    /**
     * Off by default, so onDraw draws nothing until setWillDrawUi(true) is called.
     */
    private var willDrawUi = false

    /** The image rect of the editor, as of the last [setImageRect]. */
    protected val imageRect = Rect()

    /** With true, [onDrawUI] is called to draw on the canvas of the editor view. */
    fun setWillDrawUi(willDrawUi: Boolean) {
        this.willDrawUi = willDrawUi
    }

    /** Draws on the canvas of the editor view, over the image. */
    open fun onDrawUI(canvas: Canvas) {}

    /**
     * Final so that subclasses draw through onDrawUI, which runs only while willDrawUi is set.
     */
    final override fun onDraw(canvas: Canvas) {
        if (willDrawUi) onDrawUI(canvas)
    }

    /** True while the settings of this layer are selected. */
    fun isTouchEnabled(): Boolean = layerSettings.selectedState

    /**
     * The values of rect are copied into imageRect, so later changes to rect do not reach this
     * layer.
     */
    fun setImageRect(rect: Rect) {
        imageRect.set(rect)
    }

    /**
     * Called when the GL context was lost and comes back: a layer drops what it kept of the old
     * one and returns true if it has to render again.
     */
    open fun consumeReset(): Boolean = false

    /**
     * A redraw is scheduled only when consumeReset reports state to rebuild. With the default
     * false, none is scheduled.
     */
    override fun onGlRebound() {
        if (consumeReset()) scheduleRedraw()
    }

    /** This layer needs no GL setup beyond its [SetupInit] values. */
    override fun onSetup(): Boolean = true

    /**
     * A layer is sized before it is first rendered (which sets up its [SetupInit] values) and
     * before it draws anything; values still unset are made now, so work that starts before the
     * first render (such as a worker drawing a texture) finds them.
     */
    override fun onSizeChanged(width: Int, height: Int) {
        super.onSizeChanged(width, height)
        // Values already set keep theirs and only those still at UnsetMarker are initialized, so
        // later size changes do not make them again.
        setupInits.forEach { if (it.get() === UnsetMarker) it.initialize() }
    }

    /** Goes back to the transformation the preview has now. */
    override fun reset() {
        bindShowState(showState)
    }

    /** The handles show up or go away. */
    override fun onSelected() {
        requestUpdate()
    }

    override fun onDeselected() {
        requestUpdate()
    }
}
