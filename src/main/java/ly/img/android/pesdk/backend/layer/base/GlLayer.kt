package ly.img.android.pesdk.backend.layer.base

import ly.img.android.opengl.canvas.GlRenderThread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import render.request.RenderRequest

/**
 * A GlLayer is a base implementation for OpenGL based layers. Have in mind that these are usually
 * heavy weight. Extending from there handles the request redraw mechanism.
 *
 */
abstract class GlLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

  private var redrawRequested = false
  private var glContextListener: GlRenderThread? = null

  private var setupPending = true

  /**
   * True as long as `onSetup()` has not succeeded yet.
   */
  private var needsUpdate = true

  protected open fun shouldRender(): Boolean {
    return true
  }

  /**
   * This is called every time if shouldRender return true and a rebuild / setup of the object was
   * done.
   *
   * @param renderState The state to apply while rendering
   */
  protected abstract fun onRender(renderState: RenderRequest)

  /**
   * This is called if `onSetup()` succeeded and a complete setup is done.
   */
  protected open fun onSetupComplete() {}

  /**
   * This is called if the GL context was rebound.
   */
  open fun onGlRebound() {}

  /**
   * This will request a further redraw of the layer, so that the current render call returns false.
   *
   * To invalidate the setup use [setNeedsUpdate].
   */
  fun requestRedraw() {
    redrawRequested = true
  }

  /**
   * This is a internal method that should be called only by the renderer.
   *
   * Use [requestRedraw] to mark a redraw request
   * use [setNeedsUpdate] to mark a need for update
   *
   * @param requested The state to apply while rendering
   * @return true if the layer is set up and no further redraw was requested.
   */
  fun render(requested: RenderRequest): Boolean {
    // Cleared on every call so only requestRedraw calls made during this render make it return
    // false.
    redrawRequested = false

    // On first render, and again after the GL context is rebound or released, a fresh
    // GlRenderThread is created and all SetupInit values are recomputed.
    if (setupPending) {
      setupPending = false

      needsUpdate = true

      glContextListener = object : GlRenderThread() {
        override fun onRebound() {
          super.onRebound()
          // Rebinding invalidates GL resources, so both the setup and onSetup are forced to run
          // again on the next render.
          setupPending = true
          needsUpdate = true
          onGlRebound()
        }

        override fun onRelease() {
          setupPending = true
          needsUpdate = true
        }

      }
      setupInits.forEach { it.initialize() }
    }

    if (needsUpdate) {
      // A failed setup leaves needsUpdate true, so onSetup is retried on every render until it
      // returns true; onSetupComplete runs once per success.
      val ready = onSetup()
      needsUpdate = !ready
      if (ready) {
        onSetupComplete()
      }
    }

    if (!needsUpdate) {
      if (shouldRender()) {
        onRender(requested)
      }
      // Returns true only when set up and nothing requested another frame during onRender;
      // shouldRender() false still counts as done.
      return !redrawRequested
    }

    return false
  }

  protected fun setNeedsUpdate(needsUpdate: Boolean) {
    this.needsUpdate = needsUpdate
  }

  fun isUpToDate(): Boolean {
    return !needsUpdate
  }

  protected fun finalize() {
    glContextListener = null
  }

  /**
   * Both dirty and clean changes schedule a redraw, so any state change reaches the screen.
   */
  override fun markDirty() {
    super.markDirty()
    scheduleRedraw()
  }

  override fun markClean() {
    super.markClean()
    scheduleRedraw()
  }

}
