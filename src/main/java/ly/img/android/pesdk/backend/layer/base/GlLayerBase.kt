package ly.img.android.pesdk.backend.layer.base

import app.geometry.PooledMatrix
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import kotlin.reflect.KProperty

/**
 * A GlLayer is a base implementation for OpenGL based layers. Have in mind that these are usually
 * heavy weight. Extending from there handles the request redraw mechanism.
 *
 */
abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {

  @Suppress("ObjectPropertyName")
  object UnsetMarker

  /**
   * Bindable setupInit mechanism
   */
  protected inner class SetupInit<T : Any>(private val initializer: () -> T) {
    /**
     * UnsetMarker means initialize() has not run yet; get() before then casts the marker to T.
     */
    private var value: Any? = UnsetMarker

    init {
      // Self-registers on creation, so every SetupInit property is initialized by GlLayer on its
      // next setup pass.
      setupInits.add(this)
    }

    fun get(): T {
      @Suppress("UNCHECKED_CAST")
      return value as T
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
      return get()
    }

    fun initialize() {
      value = initializer()
    }

    override fun toString(): String {
      return get().toString()
    }
  }

  protected val setupInits = mutableListOf<SetupInit<*>>()

  protected var renderState: PooledMatrix = showState.obtainFullTransformation()

  /**
   * Kept as a Lazy so the surface check is evaluated once, on first read of isSurfaceMissing.
   */
  private val surfaceMissingLazy = lazy { showState.previewView == null }
  protected val isSurfaceMissing: Boolean by surfaceMissingLazy

  @Volatile
  private var canPostRefresh: Boolean = true

  /**
   * This should return true if the setup succeeded and the layer is ready to render.
   */
  abstract fun onSetup(): Boolean

  open fun bindShowState(showState: EditorShowState) {
    // The obtained matrix is only copied into renderState and then recycled back to its pool.
    val matrix = showState.obtainFullTransformation()
    renderState.set(matrix)
    matrix.recycle()
  }

  @Volatile
  private var pendingRedraw: Boolean = false

  /**
   * Requests a redraw. While a request is still running, further requests are collected and
   * repeated once it has finished.
   */
  open fun scheduleRedraw() {
    // canPostRefresh gates one posted refresh at a time; calls made while it is false only set
    // pendingRedraw.
    if (canPostRefresh) {
      canPostRefresh = false

      if (isVisible()) {
        requestUpdate()
      }

      showState.notifyPreviewDirty()

      // Posting refreshRunnable reopens the gate once it runs on the target thread.
      ThreadUtils.runOnMainThread(refreshRunnable)
    } else {
      pendingRedraw = true
    }
  }

  private val refreshRunnable = object : ThreadUtils.ThreadTask() {
    override fun run() {
      // Reset before checking pendingRedraw so the nested scheduleRedraw takes the posting branch;
      // a burst of calls collapses into at most one follow-up.
      canPostRefresh = true

      if (pendingRedraw) {
        pendingRedraw = false
        scheduleRedraw()
      }
    }
  }

  /**
   * Implementation may return true if this layer is GlBased layer
   */
  override fun isGlBased(): Boolean {
    return true
  }

}
