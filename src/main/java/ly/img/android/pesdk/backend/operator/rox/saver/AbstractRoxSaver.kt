package ly.img.android.pesdk.backend.operator.rox.saver

import texture.ImageResult
import app.state.events.StateBindable
import android.os.SystemClock
import app.geometry.MultiRect
import app.geometry.RecyclableHolder
import ly.img.android.opengl.egl.EglThread
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import render.request.RequestBuilder
import kotlin.reflect.KProperty

/**
 * Base class for image export processors.
 */
abstract class AbstractRoxSaver(saveOperation: RoxSaveOperation) : StateBindable {
  // region State Handling
  /**
   * Operation that provides the source textures for [requestTile].
   */
  private var saveOperation: RoxSaveOperation = saveOperation

  /**
   * Record of all setup blocks created during initialization.
   * Every [SetupInit] registers itself here, the blocks are initialized by [doAChunkOfWork].
   *
   * Must be filled before [doAChunkOfWork] is first executed.
   */
  private val setupBlocks: MutableList<SetupInit<*>> = mutableListOf()

  /**
   * Texture set by [updatePreviewTexture], handed out once by the next [doAChunkOfWork] call.
   */
  private var previewTexture: ImageResult? = null

  /**
   * Is true if the Thread on which this [AbstractRoxSaver] is running
   * has a lower priority then the realtime rendering.
   */
  var lowPriority: Boolean = false

  override var stateHandler: StateHandler = saveOperation.stateHandler
  // endregion

  // region Work Processing
  /**
   * Processes chunks for up to 100 ms and returns the texture
   * set by [updatePreviewTexture] in the meantime, if any.
   */
  @Suppress("CognitiveComplexMethod", "kotlin:S3776")
  fun doAChunkOfWork(): ImageResult? {
    // The first call does the full setup: priority check, counter reset, all setup blocks, then
    // the GL callback before startExport.
    if (!isStarted) {
      // The thread priority is only checked on the first call.
      val thread = Thread.currentThread()
      lowPriority = if (thread is EglThread) {
        thread.isLowPriority
      } else {
        false
      }

      iterationStep = 0

      // Now we can start.
      isStarted = true
      // On the first call all setup blocks are initialized.
      glContextInitialized = true
      // Every block, eager or not, is initialized here, so all SetupInit instances must already
      // exist before the first call.
      for (block in setupBlocks) {
        block.initialize()
      }

      onGlContextCreated()
      startExport()
    } else if (!glContextInitialized) {
      glContextInitialized = true
      for (block in setupBlocks) {
        // Only eager blocks are initialized again.
        if (block.isEager) {
          block.initialize()
        }
      }

      onGlContextCreated()
    }

    startChunkBench()
    // Process chunks for up to 100 ms.
    val stopTime = SystemClock.uptimeMillis() + 100
    // The loop body always runs once, so at least one chunk is processed even when the slot is
    // already used up.
    do {
      // INIT_PHASE leaves iterationStep unchanged, so the same step is retried until it reports
      // PROCESSING or DONE.
      val result = processChunk(iterationStep)
      when (result) {
        // The operation wants to get called again with the same iterationStep.
        ChunkResult.INIT_PHASE -> isFinished = false
        // The operation has done all steps.
        ChunkResult.DONE -> isFinished = true
        // The operation has done its job, and wants one more iteration.
        ChunkResult.PROCESSING -> iterationStep++
        else -> Unit
      }
    } while (!isFinished && stopTime >= SystemClock.uptimeMillis())
    // So we reached the end of our time slot.
    interruptChunkBench()
    // We reached the end of processing.
    if (isFinished) {
      // Runs on every call that ends with isFinished true, not only on the one that set it.
      finishingExport()
    }
    // The preview texture is handed out at most once; clearing it keeps the next call from
    // returning the same texture again.
    val texture = previewTexture
    previewTexture = null
    return texture
  }

  // Some lifecycle callbacks:
  abstract fun startExport()
  abstract fun startChunkBench()
  abstract fun interruptChunkBench()
  abstract fun finishingExport()

  /**
   * This is called after the setup blocks were initialized,
   * on the first call before [startExport].
   */
  open fun onGlContextCreated() {}

  /**
   * Processes a single chunk of work during export.
   * Must complete its work within the time frame of one call.
   *
   * @param iteration Current iteration number (0-based)
   * @return [ChunkResult] indicating the state of processing
   */
  protected abstract fun processChunk(iteration: Int): ChunkResult

  /**
   * Indicates whether the export process is complete.
   * Set by [doAChunkOfWork] when [processChunk] returns [ChunkResult.DONE].
   */
  @Volatile
  var isFinished: Boolean = false
    private set

  /**
   * Indicates whether export processing has started.
   * Set to true on first invocation of [doAChunkOfWork].
   */
  var isStarted: Boolean = false
    private set

  /**
   * Current progress step for the export operation.
   * - Incremented after each [processChunk] call that returns [ChunkResult.PROCESSING]
   * - Reset to 0 at start of processing
   * - Passed to [processChunk] for iteration tracking
   *
   * Note: This is the "to do" counter - indicating which step will be attempted next.
   */
  private var iterationStep: Int = 0

  /**
   * Indicates whether the GL context was already initialized.
   */
  private var glContextInitialized = false

  /**
   * Represents the current state of chunk processing execution.
   * Controls the processing lifecycle and iteration behavior.
   */
  protected enum class ChunkResult {
    /**
     * Indicates the processing is still in initialization phase.
     * Useful for async operations where initialization needs multiple frames.
     * The same iteration will be attempted again.
     */
    INIT_PHASE,

    /**
     * Indicates active processing is ongoing.
     * Iteration counter will be incremented and processChunk called again.
     */
    PROCESSING,

    /**
     * Indicates export has completed successfully.
     * Processing will stop and no further iterations will occur.
     */
    DONE
  }
  // endregion

  /**
   * Requests the source in [area] as a texture.
   * Returns null if the source is not available yet.
   */
  fun requestTile(area: MultiRect, scale: Float = 1f): ImageResult? {
    // The scope owns the request builder; recycling it after the request returns the builder, so
    // the request must not be kept past this call.
    val scope: RecyclableHolder = RecyclableHolder.obtain()
    val request: RequestBuilder = RequestBuilder.obtainIn(scope)
    request.setRegion(area)
    request.setPreviewMode(false)
    request.withScale(scale)
    // The savers give the region in the space the image transformation of the transform settings maps into.
    request.setTransformation(scope.own(stateHandler.getStateModel(TransformSettings::class.java).getTransformation()))
    // A null result means the source is not done yet; callers treat it as "try again later".
    val texture = saveOperation.requestSourceAsTextureIfDone(request)
    scope.recycle()
    return texture
  }

  /**
   * Register method for [previewTexture].
   */
  fun updatePreviewTexture(glTexture: ImageResult) {
    previewTexture = glTexture
  }

  // This utility can be used to conveniently create multiple blocks of initializations when they not already exists in OpenGl.
  // They should be created when the class starts, but should further more only be used in the processChunk method.
  // To make this possible setupBlocks needs to be filled at least once before doAChunkOfWork gets called the first time.
  @Suppress("MemberEmbeddingInInnerClass")
  protected inner class SetupInit<T : Any>(
    // If true, the initializer runs again when the GL context gets initialized again.
    val isEager: Boolean,
    private val initializer: () -> T,
  ) {
    // We need a sentinel value to indicate that the value has not yet been initialized.
    private var value: Any? = UninitializedMarker

    /**
     * Registration in the constructor is what makes every declared block take part in
     * doAChunkOfWork initialization.
     */
    init {
      setupBlocks.add(this)
    }

    @Suppress("UNCHECKED_CAST")
    fun requireValue(): T =
      value as T

    /** The value of the variable. Reading before initialization throws an exception. */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
      return requireValue()
    }

    fun initialize() {
      value = this.initializer()
    }

    override fun toString(): String {
      // Calls requireValue, so printing an uninitialized block also throws.
      return requireValue().toString()
    }
  }

  object UninitializedMarker

  companion object {
    private const val TARGET_PREVIEW_FPS = 10
  }
}
