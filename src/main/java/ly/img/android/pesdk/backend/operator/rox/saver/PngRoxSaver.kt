package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import texture.BitmapResult
import texture.ImageResult
import app.geometry.MultiRect
import programs.GlProgramPreparePNGData
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import streams.UriStreams
import java.io.OutputStream
import kotlin.math.roundToInt

class PngRoxSaver(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

  // It takes an input image
  // and outputs it into a png with the expected transformations (crop/resize)

  // region Frequently used states
  private val showState by lazy {
    stateHandler.obtainSettings(EditorShowState::class.java)
  }
  private val transformSettings by lazy {
    stateHandler.obtainSettings(TransformSettings::class.java)
  }
  private val saveState by lazy {
    stateHandler.obtainSettings(EditorSaveState::class.java)
  }

  private var outputWidth = 0
  private var outputHeight = 0
  private var outputStream: OutputStream? = null

  /**
   * Eager, so the texture is recreated whenever the GL context gets initialized again.
   */
  private val prepareTexture by SetupInit(true) {
    BitmapResult().also { it.setFilter(GLES20.GL_NEAREST) }
  }
  private val colorShiftGlProgram by SetupInit(true) {
    GlProgramPreparePNGData()
  }

  // endregion

  override fun startExport() {
    val imageRect = transformSettings.getCropRect(MultiRect.obtain())

    // Keeps the image aspect while limiting each side to the maximum texture size, e.g. 8000x4000
    // with a 4096 limit fits into 4096x2048.
    val targetSize = MultiRect.obtainFitted(
      // We just calculate the aspect of the show size.
      imageRect.width.toDouble(), imageRect.height.toDouble(),
      // Limited to the maximum texture size.
      imageRect.width.toDouble().coerceAtMost(ImageResult.maxTextureSize.toDouble()),
      imageRect.height.toDouble().coerceAtMost(ImageResult.maxTextureSize.toDouble()),
    )

    // Use the fixed resolution of the current aspect, if it has one.
    if (transformSettings.getCurrentAspect().hasFixedSize()) {
      // A fixed aspect size replaces the fitted size entirely, without the texture size limit.
      outputWidth = transformSettings.getCurrentAspect().fixedWidth()
      outputHeight = transformSettings.getCurrentAspect().fixedHeight()
    } else {
      // Otherwise use the fitted size.
      outputWidth = targetSize.width.roundToInt()
      outputHeight = targetSize.height.roundToInt()
    }
    targetSize.recycle()
    imageRect.recycle()

    // Without an output uri nothing is written.
    val storedOutputUri = saveState.getOutputUri() ?: return
    outputStream = UriStreams.openOutputStream(storedOutputUri)
  }

  override fun startChunkBench() = Unit
  override fun interruptChunkBench() = Unit

  override fun finishingExport() {
    // The stream was already closed by use in processChunk; this only drops the reference.
    outputStream = null
  }

  override fun processChunk(iteration: Int): ChunkResult {
    // Get the crop area of the image.
    val cropRectRequest = transformSettings.getCropRect(MultiRect.obtain())

    // Just request the fragment and directly draw it.
    val previewTexture = requestTile(
      cropRectRequest,
    )
    cropRectRequest.recycle()

    // When the source is not available yet, the same iteration is tried again.
    if (previewTexture == null) {
      // The crop rect is fetched and requested again on the retry, since the same iteration is
      // repeated.
      return ChunkResult.INIT_PHASE
    }
    updatePreviewTexture(previewTexture)

    val bitmapTexture = prepareTexture
    // The target texture takes the output size, so the shader scales the crop tile to that size.
    bitmapTexture.changeSize(outputWidth, outputHeight)
    // We render this to the bitmap texture.
    try {
      bitmapTexture.startRecord(true, 0)
      colorShiftGlProgram.use()
      colorShiftGlProgram.setImage(previewTexture)
      colorShiftGlProgram.draw()
    } catch (ex: Exception) {
      ex.printStackTrace()
    } finally {
      // Recording is always stopped, even after a failed draw, so the texture is left in a usable
      // state.
      bitmapTexture.stopRecord()
    }

    // use closes the stream after writing; the whole image is written in one chunk, hence DONE
    // right after.
    outputStream?.use {
      val bitmap = Bitmap.createBitmap(prepareTexture.readPixels().pixels(), outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
      bitmap.recycle()
    }
    return ChunkResult.DONE
  }
}
