package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.graphics.Rect
import context.AppContext
import app.state.events.StateBindable
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import app.geometry.Resettable
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * Abstract base class for all layers
 */
abstract class LayerBase(stateHandler: StateHandler) : Layer, Resettable, StateBindable {

  /**
   * Get the StateHandler
   */
  override var stateHandler: StateHandler = stateHandler

  /**
   * Get the attached EditorShowState
   */
  protected val showState: EditorShowState by lazy {
    // Resolved on first access rather than in the constructor, so a subclass can replace
    // stateHandler before showState is first used.
    this.stateHandler.getStateModel(EditorShowState::class.java)
  }

  /**
   * Read once at construction; later display density changes are not picked up by this layer.
   */
  protected val density: Float = AppContext.resources.displayMetrics.density

  private var visible: Boolean = false

  /**
   * If the layer is attached to the UI (by the attachToUi method) than this is true.
   */
  protected var isAttached: Boolean = false
    private set

  /**
   * A dirty layer needs to redraw or update its content
   */
  protected var isDirty: Boolean = false

  protected open fun onAttachedToUI(stateHandler: StateHandler) {}

  protected open fun onDetachedFromUI(stateHandler: StateHandler) {}

  /**
   * This indicate if the layer is in foreground or background.
   */
  override fun isVisible(): Boolean {
    return visible
  }

  /**
   * Override this method if you directly paint in UI onDraw() process.
   *
   * @param canvas The Canvas in the UI Thread
   */
  override fun onDraw(canvas: Canvas) {}

  /**
   * Call this if the state of this Layer has been changed to invalidate the scene for
   * redrawing.
   */
  fun requestUpdate() {
    // Only asks the show state for a UI refresh; the layer itself is not redrawn here.
    showState.invalidateUiOverlay()
  }

  /**
   * Internal method for settings the visibility in the stack.
   *
   * @param visible true if in foreground false if in background
   */
  open fun setVisible(visible: Boolean) {
    this.visible = visible
  }

  /**
   * Attaches the layer to the UI and registers it at the StateHandler.
   *
   * @return True if the layer was not attached before
   */
  override fun attachToUi(): Boolean {
    // Guarded so repeated calls neither re-run onAttachedToUI nor register the layer twice.
    return if (!isAttached) {
      isAttached = true
      // Runs before registration, so the subclass is set up before the StateHandler can dispatch
      // to it.
      onAttachedToUI(stateHandler)
      stateHandler.register(this)
      true
    } else {
      false
    }
  }

  /**
   * Detaches the layer from the UI and unregisters it from the StateHandler.
   *
   * @return True if the layer was attached before
   */
  override fun detachFromUi(): Boolean {
    // Returns false without side effects when not attached, so detach is safe to call twice.
    if (isAttached) {
      isAttached = false

      // Unregisters before onDetachedFromUI, the reverse of attach, so no state event reaches a
      // layer that is being torn down.
      stateHandler.unregister(this)
      onDetachedFromUI(stateHandler)

      return true
    } else return false
  }

  /**
   * Called if the size of the view has changed.
   *
   * @param width  the new width
   * @param height the new height
   */
  override fun onSizeChanged(width: Int, height: Int) {}

  /** A layer takes touches, but does nothing with them, until it says otherwise. */
  override fun isTouchable(): Boolean = true

  override fun onTouchStart(): Boolean = false

  override fun onTouch(event: TransformedMotionEvent) {}

  override fun isDoubleTapEnabled(): Boolean = false

  override fun onTouchMove(event: TransformedMotionEvent): Boolean = false

  override fun onTouchEnd(): Boolean = false

  override fun onRectChanged(imageRect: Rect) {}

  /**
   * Mark the Layer as being dirty. This means the layer need content refresh or rerender.
   */
  override fun markDirty() {
    this.isDirty = true
  }

  /**
   * Mark the Layer as being clean. This means the layer has refreshed its content or rerendered.
   */
  override fun markClean() {
    this.isDirty = false
  }
}
