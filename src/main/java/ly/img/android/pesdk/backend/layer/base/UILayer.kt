package ly.img.android.pesdk.backend.layer.base

import android.graphics.Rect
import app.geometry.PooledMatrix
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * A layer that draws on the canvas of the editor view, over the image, and takes the touches on it
 * (the crop frame of the transform tool is one). It follows the transformation of the preview
 * ([bindShowState]), knows the size of the view ([stage]) and is active while its settings are
 * selected.
 */
abstract class UILayer(stateHandler: StateHandler) : LayerBase(stateHandler) {

  /**
   * The transformation from image to view coordinates, as of the last [bindShowState]. The layer
   * owns it; callers copy it rather than keep it.
   */
  protected val renderState: PooledMatrix = PooledMatrix.obtainPermanent()

  /**
   * The size of the view, from (0, 0).
   */
  @JvmField
  protected val stage = Rect()

  /**
   * True from [onSelected] to [onDeselected].
   */
  protected var isActive = false
    /**
     * Only onSelected and onDeselected change it.
     */
    private set

  /**
   * Starts from the preview's current transformation, so renderState is usable before the first
   * bindShowState.
   */
  init {
    val transformation = showState.obtainFullTransformation()
    renderState.set(transformation)
    // The obtained matrix is recycled once copied; renderState keeps only the copy.
    transformation.recycle()
  }

  /**
   * Takes over the current transformation of the preview and redraws.
   */
  open fun bindShowState(showState: EditorShowState) {
    val transformation = showState.obtainFullTransformation()
    renderState.set(transformation)
    transformation.recycle()
    // Requested after the copy, so the redraw uses the new matrix.
    requestUpdate()
  }

  override fun onSelected() {
    isActive = true
  }

  override fun onDeselected() {
    isActive = false
  }

  override fun onSizeChanged(width: Int, height: Int) {
    // The stage always starts at the origin; only its size changes.
    stage.set(0, 0, width, height)
  }

  /**
   * Goes back to the transformation the preview has now.
   */
  override fun reset() {
    // Uses the handler's own show state, not one passed in.
    bindShowState(showState)
  }
}
