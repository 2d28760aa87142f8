/*
 * Exports the edited image as a JPEG, using Android's Bitmap compressor when either side is under
 * 64 pixels and a native tiled encoder otherwise. startExport must run first: it loads the native
 * library, works out output size, zoom and tile grid, and either writes the EXIF-merged JPEG
 * header to the output URI or opens a temporary file. processChunk then renders one tile per call,
 * draws a progress preview and streams the tile's pixels to the encoder. finishingExport writes
 * the end marker, or copies the temporary bitmap JPEG to the output with EXIF added.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import exif.ExifTags
import app.geometry.MultiRect
import gles.GlUtils
import ly.img.android.opengl.canvas.GlRect
import programs.GlProgramShapeDraw
import ly.img.android.opengl.programs.GlProgramShiftOrderAndConvertToYUV
import texture.BitmapResult
import texture.ImageResult
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.utils.UriUtils
import memory.MemoryUtils
import streams.UriStreams
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * A instance of RoxSaver
 * Makes a JPEG
 */
internal class RoxSaverJPEG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

  companion object {
    /**
     * Evaluated from startExport, so the library is loaded once before any external function runs.
     */
    private val nativeLibLoader by lazy { System.loadLibrary("native-jpeg") }
  }

  private val transformSettings by lazy { stateHandler.obtainSettings(TransformSettings::class.java) }
  private val photoEditorSaveSettings by lazy { stateHandler.obtainSettings(PhotoEditorSaveSettings::class.java) }
  private val saveState by lazy { stateHandler.obtainSettings(EditorSaveState::class.java) }
  private val progressState by lazy { stateHandler.obtainSettings(ProgressState::class.java) }
  private val showState by lazy { stateHandler.obtainSettings(EditorShowState::class.java) }
  private val loadSettings by lazy { stateHandler.obtainSettings(LoadSettings::class.java) }

  private val prepareTexture by SetupInit(true) { BitmapResult().apply { setFilter(GLES20.GL_NEAREST) } }
  private val previewChunkRect by SetupInit(true, ::GlRect)
  private val previewTexture by SetupInit(true) { BitmapResult().apply { setFilter(GLES20.GL_LINEAR) } }
  private val colorShiftGlProgram by SetupInit(true) { GlProgramShiftOrderAndConvertToYUV() }
  private val shapeDraw by SetupInit(true) { GlProgramShapeDraw() }

  private lateinit var cropRect: MultiRect
  private lateinit var outputStream: OutputStream

  /**
   * Source pixels per output pixel; above 1 only when a fixed output size is smaller than the
   * crop.
   */
  private var zoomScale: Float = 1f

  private var quality = 0
  private var imageWidth = 0
  private var imageHeight = 0
  private var tileWidth = 0
  private var tileHeight = 0
  private var tileCountX = 0
  private var tileCountY = 0
  private var tileCount = 0
  private var useBitmapEncoder: Boolean = false
  private var tempFile: File? = null
  /**
   * Scratch buffer shared by every native call; its contents don't outlive a single call.
   */
  private val chunkBuffer = ByteArray(8192)


  /**
   * Chunks run row-major: with tileCountX 3, index 4 gives row 1, column 1, and with tileWidth
   * 1000 and zoomScale 2 its left edge is cropRect.left + 2000 and its width 2000.
   */
  private fun getChunkRect(chunkIndex: Int): MultiRect {
    val y = chunkIndex / tileCountX
    val x = chunkIndex % tileCountX

    val deltaX = tileWidth * zoomScale
    val deltaY = tileHeight * zoomScale

    val startX = cropRect.left + deltaX * x
    val startY = cropRect.top + deltaY * y
    return MultiRect.obtain(startX, startY, startX + deltaX, startY + deltaY)
  }


  private external fun writeHeader(out: OutputStream, buffer: ByteArray, imageWidth: Int, imageHeight: Int, tileWidth: Int, tileHeight: Int, quality: Int)

  private external fun writeEOF(out: OutputStream, buffer: ByteArray)

  private external fun readChunkInSwappedOrder(out: OutputStream, buffer: ByteArray)

  override fun finishingExport() {
    if (useBitmapEncoder) {
      outputStream.close()

      val exifMode = photoEditorSaveSettings.exifMode
      // Orientation is forced to 1 (normal) so viewers don't rotate the exported pixels again.
      exifMode.setTagValue(ExifTags.Tag.ORIENTATION, 1.toShort())

      // Throws if no output URI is set; the temp JPEG is wrapped with the source's metadata on the
      // way out.
      UriStreams.openOutputStream(saveState.getOutputUri()!!).use {
        FileInputStream(tempFile).use { bitmapFileInputStream ->
          Decoder.getInputStream(loadSettings.source).use { metaDataInputStream ->
            exifMode.save(metaDataInputStream, bitmapFileInputStream, it, true)
          }
        }
      }
      loadSettings.source?.let { UriUtils.release(it) }

      tempFile?.delete()
    } else {
      // Only the native encoder path needs the end marker; the header came from startExport.
      writeEOF(outputStream, chunkBuffer)
      outputStream.flush()
      outputStream.close()
    }
  }

  override fun startChunkBench() {
  }

  override fun interruptChunkBench() {
  }

  /**
   * Returns INIT_PHASE when the tile isn't rendered yet, without drawing or encoding anything.
   */
  override fun processChunk(chunkIndex: Int): ChunkResult {
    val roxRect = getChunkRect(chunkIndex)
    val tile = requestTile(roxRect, zoomScale)

    val chunkUIRect = previewChunkRect
    chunkUIRect.setShape(roxRect.reapply(), null, cropRect)
    // roxRect goes back to the pool here, so only chunkUIRect's copy of the shape is used
    // afterwards.
    roxRect.recycle()

    if (tile == null) return ChunkResult.INIT_PHASE

    if (useBitmapEncoder) {
      // On this path the grid is 1 by 1, so the whole image is compressed in one call and the
      // first chunk is also the last.
      prepareTexture.drawTexture(tile, imageWidth, imageHeight)

      val bitmap = prepareTexture.readBitmap()

      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
      return ChunkResult.DONE
    }

    prepareTexture.run {
      // Width and height are passed swapped, pairing with readChunkInSwappedOrder below.
      changeSize(tileHeight, tileWidth)
      try {
        startRecord(true, 0)
        colorShiftGlProgram.run {
          use()
          setImage(tile)
          draw()
        }
      } catch (e: Exception) {
        // Failures are only logged; stopRecord in finally still ends the recording.
        e.printStackTrace()
      } finally {
        stopRecord()
      }
    }

    //region UI-Rendering
    previewTexture.run {
      // The preview is drawn at stage size, showing the current chunk's place in the crop.
      changeSize(showState.stageWidth, showState.stageHeight)
      try {
        startRecord(false, 0)
        val program = shapeDraw
        chunkUIRect.enable(program)
        program.setImage(tile)
        chunkUIRect.draw()
        chunkUIRect.disable()
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        stopRecord()
      }
    }
    //endregion

    progressState.reportExportProgress(0, tileCount.toLong(), (chunkIndex + 1).toLong())
    updatePreviewTexture(previewTexture)

    //region JPEG-Encoding
    val chunkTexture = prepareTexture
    // The chunk framebuffer must be bound and glFinish must return before the native reader
    // touches the pixels, or it could read an unfinished frame.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, chunkTexture.frameBufferHandle)
    chunkTexture.pixelBuffer.startRead(chunkTexture.width, chunkTexture.height)
    GLES20.glFinish()

    // Encodes the read pixels as the next band of JPEG data into outputStream.
    readChunkInSwappedOrder(outputStream, chunkBuffer)

    // Teardown runs in reverse: finish the read, unbind, then release the pixel buffer.
    GlUtils.finishRead()
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    chunkTexture.pixelBuffer.endRead()
    //endregion

    return if (chunkIndex < tileCount - 1) ChunkResult.PROCESSING else ChunkResult.DONE
  }

  override fun startExport() {
    nativeLibLoader
    cropRect = transformSettings.getCropRectWithTransform(transformSettings.getTransformation())
    // A fifth of available memory bounds the RGBA bytes of one tile row.
    val memoryBudget = MemoryUtils.availableMemory() / 5L
    val maxTextureSize = ImageResult.maxTextureSize
    // For maxTextureSize 4096: sqrt(4096²/2) ≈ 2896.3, floored to 2896, halved to 1448.
    val maxSqrtSize = floor(sqrt((maxTextureSize * maxTextureSize).toDouble() / 2.0)) / 2.0


    quality = photoEditorSaveSettings.jpegQuality

    if (transformSettings.getCurrentAspect().hasFixedSize()) {
      imageWidth = transformSettings.getCurrentAspect().fixedWidth()
      imageHeight = transformSettings.getCurrentAspect().fixedHeight()
      // A 3000-wide crop with a fixed width of 1500 gives zoomScale 2, so each output pixel
      // samples two source pixels.
      zoomScale = cropRect.width.roundToInt().toFloat() / imageWidth.toFloat()
    } else {
      imageWidth = cropRect.width.roundToInt()
      imageHeight = cropRect.height.roundToInt()
      zoomScale = 1f
    }


    // Images below 64 pixels on either side skip tiling.
    useBitmapEncoder = imageWidth < 64 || imageHeight < 64
    if (useBitmapEncoder) {
      tileWidth = imageWidth
      tileHeight = imageHeight
      tileCountX = 1
      tileCountY = 1
    } else {
      // A 6000-wide image with maxSqrtSize 1448 gives ceil(4.14) = 5 columns; never fewer than 3.
      tileCountX = ceil(imageWidth.toDouble() / maxSqrtSize).toInt().coerceAtLeast(3)
      // Rows follow memory: 6000×4000×4 = 96 MB against a 50 MB budget gives 2, raised to 3.
      tileCountY = ceil(imageWidth * imageHeight * 4.0 / memoryBudget).toInt().coerceAtLeast(3)
      // 4000 / 3 rows rounds up to 1334.
      tileHeight = ceil(imageHeight.toFloat() / tileCountY).toInt()
      if (imageWidth % 8 == 0) {
        tileWidth = ceil(imageWidth.toFloat() / tileCountX).toInt()
        // Width divisible by 8: tile height rounds up to a multiple of 8, 1334 → 1336.
        tileHeight += (8 - tileHeight % 8) % 8
      } else {
        tileWidth = ceil(imageWidth.toFloat() / tileCountX).toInt()

        // Otherwise it rounds up to a multiple of 64, 1334 → 1344, and drops back one step if that
        // exceeds maxSqrtSize.
        tileHeight += (64 - tileHeight % 64) % 64
        if (tileHeight > maxSqrtSize) {
          tileHeight -= 64
        }
        // Rounding up can cover more than the image; then the row count shrinks to
        // ceil(imageHeight / tileHeight).
        if (tileHeight * tileCountY > imageHeight) {
          tileCountY = ceil(imageHeight.toFloat() / tileHeight).toInt()
        }
      }
    }

    tileCount = tileCountY * tileCountX

    if (!useBitmapEncoder) {
      // The header goes to a temporary file first so the EXIF writer can read it as a stream.
      val headerFile = createTempFile()
      FileOutputStream(headerFile).use {
        writeHeader(it, chunkBuffer, imageWidth, imageHeight, tileWidth, tileHeight, quality)
      }

      FileInputStream(headerFile).use { headerFileInputStream ->
        val exifMode = photoEditorSaveSettings.exifMode
        exifMode.setTagValue(ExifTags.Tag.ORIENTATION, 1.toShort())

        // The final output stream stays open for processChunk and is closed in finishingExport.
        outputStream = UriStreams.openOutputStream(saveState.getOutputUri()!!) ?: return
        Decoder.getInputStream(loadSettings.source).use {
          exifMode.save(it, headerFileInputStream, outputStream, false)
        }
        // The source is released once its metadata has been copied.
        loadSettings.source?.let { UriUtils.release(it) }
      }
      headerFile.delete()
    } else {
      // Bitmap path writes to a temporary file; finishingExport adds EXIF and deletes it.
      tempFile = createTempFile()
      outputStream = FileOutputStream(tempFile)
    }
  }
}
