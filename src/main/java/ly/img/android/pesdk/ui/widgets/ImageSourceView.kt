/*
 * An image view that takes bitmaps, drawables, resource ids or ImageSource values, and wraps each
 * one in a numbered Content before passing it to setContent. Plain inputs and static sources are
 * applied at once. A dynamic source is kept as pendingContent while a worker task builds a bitmap
 * or drawable sized for the view and hands it back on the main thread. There it is applied only if
 * its generation still matches the pending one, so a load that finishes late cannot overwrite
 * newer content. A load that found no view size is started again once the view first gets one.
 */
package ly.img.android.pesdk.ui.widgets

import androidx.appcompat.widget.AppCompatImageView
import context.AppContext
import editor.EditorType
import geometry.ImageSize
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.ProviderState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.EmptyBitmapProvider
import ly.img.android.pesdk.utils.ThreadUtils

open class ImageSourceView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
): AppCompatImageView(context, attrs, defStyleAttr), ProviderState.Listener {
  /**
   * When true, the old image stays visible while a dynamic source loads instead of being cleared.
   */
  var lazyUpdate = false
  private var contentCounter = 0
  /**
   * Read from the context once, at construction.
   */
  private var previewMode: EditorType = EditorType.fromContext(context)

  /**
   * Leaving generation at its default takes the next counter value. The worker passes
   * current.generation instead, which ties its result to the request that caused it.
   */
  private inner class Content(
    val generation: Int = contentCounter++,
    val resourceId: Int = 0,
    val bitmap: Bitmap? = null,
    val drawable: Drawable? = null,
    val imageSource: ImageSource? = null
  ) {
    // Set when the worker claims this content, and cleared again if no size was available, so a
    // later run can claim it.
    var consumed = false
    // False only for a static source with a resource id, which setContent applies directly without
    // loading.
    val dynamic = imageSource != null && (!imageSource.hasResourceId() || !imageSource.isStaticImage)
    private var viewSize = ImageSize(0, 0)
    // Read once, when the Content is created. Any scale type other than CENTER sizes the content
    // to the view.
    private val scaled = scaleType != ImageView.ScaleType.CENTER
    private var contentSize = ImageSize(0, 0)

    // Cached once it is non-zero. For example, with CENTER and a 200x100 bitmap the result is
    // 200x100. When nothing is set the result is 1x1. A zero result is computed again on the next
    // call.
    fun getContentSize(): ImageSize {
      if (contentSize.isZero) {
        contentSize = when {
          scaled -> computeViewSize()
          bitmap != null -> ImageSize(bitmap.width, bitmap.height)
          drawable != null -> {
            val drawWidth = if (drawable.intrinsicWidth > 0) {
              drawable.intrinsicWidth
            } else computeViewSize().width

            val drawHeight = if (drawable.intrinsicWidth > 0) {
              drawable.intrinsicWidth
            } else computeViewSize().height
            ImageSize(drawWidth, drawHeight)
          }
          resourceId != 0 -> {
            val (resWidth, resHeight) = EmptyBitmapProvider.getResourceSize(
                AppContext.resources,
                resourceId)
            ImageSize(resWidth, resHeight)
          }
          imageSource != null -> imageSource.size
          else -> ImageSize(1, 1)
        }
      }
      return contentSize
    }

    // Uses the view size; if it is not laid out yet, the size is read again on the main thread.
    private fun computeViewSize(): ImageSize {
      // Cached only once it is non-zero, so a view that is not yet laid out is measured again on
      // the next call.
      if (viewSize.isZero) {
        if (width > 0 && height > 0) {
          viewSize = ImageSize(width, height)
        } else {
          ThreadUtils.runOnMainThreadAndWait {
            viewSize = ImageSize(width, height)
          }
        }
      }
      return viewSize
    }
  }

  @Volatile
  private var pendingContent: Content? = null

  @Volatile
  private var lastContent: Content? = null

  val stateHandler: StateHandler? =
    try {
      StateHandler.findInContext(context)
    } catch (e: StateHandler.StateHandlerNotFoundException) {
      null
    }

  /**
   * Worker task that turns the pending dynamic content into a loaded bitmap or drawable and
   * returns it through setContentFromWorker.
   */
  private val sourceLoader = object : ThreadUtils.WorkerThreadTask("ImageSourceView-SourceLoader-" + LoaderNames.nextSuffix() + System.identityHashCode(null)) {
      override fun run() {
        // Claim the pending content on the main thread, so it is loaded only once.
        val target = ThreadUtils.runOnMainThreadAndWait {
          pendingContent?.takeIf { !it.consumed }?.also { it.consumed = true }
        }
        target?.also { current ->
          val imageSource = current.imageSource

          if (imageSource != null) {
            val content = current.getContentSize()
            if (!content.isZero) {
              // A GIF source becomes its own drawable when animation is on and the mode is not
              // PESDK. A stateful source becomes a state-list drawable. Any other source is
              // decoded to a bitmap at the content size, using the current drawable state.
              val newContent = if (gifAnimationEnabled && previewMode != EditorType.PESDK && imageSource.imageFormat == ImageFileFormat.GIF) {
                Content(current.generation, drawable = imageSource.drawable, imageSource = imageSource)
              } else  if (imageSource.isStateful) {
                val stateListDrawable = imageSource.createStateListDrawable(content)
                Content(current.generation, drawable = stateListDrawable, imageSource = imageSource)
              } else {
                val newBitmap = imageSource.getBitmap(content.width, content.height, true, drawableState)
                Content(current.generation, bitmap = newBitmap, imageSource = imageSource)
              }
              setContentFromWorker(newContent)
            } else {
              // Handing back the same content finds its source equal to lastContent's, so nothing
              // changes and it stays pending for the run that onSizeChanged starts.
              current.consumed = false
              setContentFromWorker(current)
            }
          }
        }
      }
    }

  /**
   * A Content with nothing set matches no branch and only becomes lastContent.
   */
  private fun setContent(content: Content) {
    when {
      content.bitmap != null -> {
        pendingContent = null
        // Calls super, because the overridden setters would wrap the value in a new Content.
        // Clearing pendingContent makes any load still running fail the generation check.
        super.setImageBitmap(content.bitmap)
      }
      content.resourceId != 0 -> {
        pendingContent = null
        super.setImageResource(content.resourceId)
      }
      content.drawable != null -> {
        pendingContent = null
        super.setImageDrawable(content.drawable)
      }
      content.imageSource != null -> {
        // An equal source is not loaded again.
        if (content.imageSource == lastContent?.imageSource) {
          // Do nothing
        } else if (content.dynamic) {
          pendingContent = content
          if (!lazyUpdate) super.setImageDrawable(null)
          sourceLoader.execute()
        } else {
          pendingContent = null
          super.setImageResource(content.imageSource.resourceId)
        }

      }
    }
    lastContent = content
  }

  // Applies a loaded result only while it still belongs to the pending content.
  private fun setContentFromWorker(content: Content): Unit = ThreadUtils.runOnMainThreadAndWait {
    val pending = pendingContent
    // A different generation with something still pending means newer content arrived during the
    // load, so the loader runs again for it.
    if (pending != null && pending.generation == content.generation) {
      setContent(content)
    } else if (pendingContent != null) {
      sourceLoader.execute()
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Listens to ProviderState only while attached. stateHandler is null when none is found in the
    // context.
    stateHandler?.getStateModel(ProviderState::class)?.also {
      it.addListener(this)
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    stateHandler?.getStateModel(ProviderState::class)?.also {
      it.removeListener(this)
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)

    // Only the first change from no size to a real size restarts a load that was put off for lack
    // of size.
    if (oldw <= 0 && oldh <= 0 && w > 0 && h > 0 && pendingContent != null) {
      sourceLoader.execute()
    }
  }

  override fun setImageBitmap(bm: Bitmap?) {
    setContent(Content(bitmap = bm))
  }

  override fun setImageDrawable(drawable: Drawable?) {
    setContent(Content(drawable = drawable))
  }

  override fun setImageResource(resId: Int) {
    setContent(Content(resourceId = resId))
  }

  fun setImageSource(imageSource: ImageSource?) {
    imageSource?.setContext(context)
    setContent(Content(imageSource = imageSource))
  }

  companion object {
    @JvmField
    var gifAnimationEnabled: Boolean = true
  }
}
