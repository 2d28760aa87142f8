/*
 * Holds the shared state of a placed sprite layer: its normalized position, rotation, mirroring,
 * time window, and the color settings that feed one cached ColorMatrix. Placement changes go
 * through setRotation, flipHorizontal and flipVertical. Each raises its events through
 * dispatchEvent, which also raises the form that the subclass returns from qualifyEvent. Color
 * state is read lazily: colorMatrix rebuilds the matrix only while the colorFilterDirty flag is
 * set. That flag starts true and is set again by invalidateColorFilter, for instance after
 * restoreState.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.utils.ColorMatrixUtils

abstract class SpriteLayerSettings(parcel: Parcel? = null) : AbsLayerSettings(parcel) {

  protected var normalizedXValue: Double by ImglySettings.Property(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
  protected var normalizedYValue: Double by ImglySettings.Property(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
  protected var rotationValue: Float by ImglySettings.Property(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
  protected var hasInitialPosition: Boolean by ImglySettings.Property(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf(), null, null, null, null, null)

  private var solidColorValue: Int by ImglySettings.Property(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  private var colorizeColorValue: Int by ImglySettings.Property(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  private var baseColorMatrix: ColorMatrix? = null

  private var extraColorMatrix: ColorMatrix? = null

  /**
   * Starts true so the first read of colorMatrix builds the matrix, and being atomic it lets one
   * caller win each rebuild.
   */
  private val colorFilterDirty = AtomicBoolean(true)

  /**
   * Reused in place: updateColorFilter resets and refills this same instance instead of making a
   * new one.
   */
  private val colorMatrixValue: ColorMatrix by ImglySettings.Property(ColorMatrix(), null, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  private var opacityValue: Float by ImglySettings.Property(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  private var contrastValue: Float by ImglySettings.Property(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  private var brightnessValue: Float by ImglySettings.Property(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  private var saturationValue: Float by ImglySettings.Property(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  private var horizontalMirrored: Boolean by ImglySettings.Property(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  var startTimeInNano: Long by ImglySettings.Property(0L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(START_TIME), null, null, null, null, null)
  /**
   * A value of zero or less, including the default -1, counts as no end time; endTimeOrDefault
   * then returns its fixed large value.
   */
  private var endTimeInNanoValue: Long by ImglySettings.Property(-1L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(END_TIME), null, null, null, null, null)

  val normalizedX: Double get() = normalizedXValue

  val normalizedY: Double get() = normalizedYValue

  open val rotationDegree: Float get() = rotationValue

  val isPositionInitialized: Boolean get() = hasInitialPosition

  open val isHorizontalMirrored: Boolean get() = horizontalMirrored

  open val colorMatrix: ColorMatrix
    get() {
      // Rebuilds first if the filter was invalidated, so callers get the current matrix and not a
      // stale one.
      updateColorFilter()
      return colorMatrixValue
    }


  /**
   * See [SpriteLayerSettings.START_TIME] and [SpriteLayerSettings.END_TIME]
   */
  val endTimeOrDefault: Long get() = endTimeInNanoValue.takeIf { it > 0 } ?: 4611686018427387903L

  fun setEndTimeInNano(endTimeInNano: Long) {
    endTimeInNanoValue = endTimeInNano
  }

  override fun restoreState(saveState: Settings.SavedState) {
    super.restoreState(saveState)
    // Restored color values may differ from those the cached matrix was built from, so it is
    // marked for rebuild after the super call has written them.
    invalidateColorFilter()
  }

  protected open fun invalidateColorFilter() {
    colorFilterDirty.set(true)
  }

  fun setRotation(rotationDegree: Float) {
    rotationValue = rotationDegree
    dispatchEvent(EVENT_POSITION)
    dispatchEvent(EVENT_PLACEMENT_INVALID)
  }

  open fun flipHorizontal(): SpriteLayerSettings {
    horizontalMirrored = !isHorizontalMirrored
    dispatchEvent(EVENT_FLIP_HORIZONTAL)
    dispatchEvent(EVENT_PLACEMENT_INVALID)
    return this
  }

  open fun flipVertical(): SpriteLayerSettings {
    // Turning by 180 degrees and mirroring horizontally together give a vertical flip. Example:
    // 270 becomes (270 + 180) % 360 = 90; Kotlin's % keeps the sign, so -300 becomes -120.
    rotationValue = (rotationValue + 180) % 360
    horizontalMirrored = !isHorizontalMirrored
    dispatchEvent(EVENT_FLIP_VERTICAL)
    dispatchEvent(EVENT_PLACEMENT_INVALID)
    return this
  }

  open fun withRotation(rotationDegree: Float): SpriteLayerSettings {
    setRotation(rotationDegree)
    return this
  }

  override fun clone(): Any {
    return super.clone()
  }

  /**
   * Dispatches the event and, if it differs, also its qualified form.
   */
  private fun dispatchEvent(event: String) {
    // Example: if qualifyEvent adds a class-name prefix, EVENT_POSITION is sent as is and then
    // with that prefix; if it returns the event unchanged, the event is sent once.
    super.notifyChanged(event)
    qualifyEvent(event).takeIf { it != event }?.let {
      super.notifyChanged(it)
    }
  }

  /**
   * Must give the subclass-specific name for an event; returning the argument unchanged turns off
   * the second dispatch.
   */
  abstract fun qualifyEvent(event: String): String

  protected open fun updateColorFilter() {
    // compareAndSet tests and clears the flag in one step, so concurrent readers do not both
    // rebuild.
    if (colorFilterDirty.compareAndSet(true, false)) {
      // The postConcat steps below are applied in order, each acting on the output of the ones
      // before: tint first, then baseColorMatrix, saturation, contrast, brightness, opacity, and
      // extraColorMatrix last.
      colorMatrixValue.reset()

      // Solid Coloring
      if (solidColorValue != Color.TRANSPARENT) {
        // A solid color wins over colorize. The image is turned gray, then every input channel is
        // dropped and the color's own 0–255 channel values are written as constant offsets, with
        // input alpha scaled by the color's alpha. Example: opaque red gives RGB (255, 0, 0) on
        // every pixel, alpha unchanged.
        val redTone = (Color.red(solidColorValue)).toFloat()
        val greenTone = (Color.green(solidColorValue)).toFloat()
        val blueTone = (Color.blue(solidColorValue)).toFloat()
        val alphaTone = Color.alpha(solidColorValue) / 255f
        val preMode = ColorMatrix()

        preMode.setSaturation(0f)
        preMode.postConcat(ColorMatrix(floatArrayOf(
          0f, 0f, 0f, 0f, redTone,
          0f, 0f, 0f, 0f, greenTone,
          0f, 0f, 0f, 0f, blueTone,
          0f, 0f, 0f, alphaTone, 0f
        )))

        colorMatrixValue.postConcat(preMode)
      } else if (colorizeColorValue != Color.TRANSPARENT) {


        // Here the channels are fractions used as gains on the gray value. Example: 0x80FF8000
        // gives red 1, green 128/255 ≈ 0.5, blue 0, alpha ≈ 0.5, so a gray of 200 becomes about
        // (200, 100, 0) at half opacity.
        val redTone = Color.red(colorizeColorValue) / 255f
        val greenTone = Color.green(colorizeColorValue) / 255f
        val blueTone = Color.blue(colorizeColorValue) / 255f
        val alphaTone = Color.alpha(colorizeColorValue) / 255f
        val preMode = ColorMatrix()

        preMode.setSaturation(0f)
        preMode.postConcat(ColorMatrix(floatArrayOf(
                redTone, 0f, 0f, 0f, 0f,
                0f, greenTone, 0f, 0f, 0f,
                0f, 0f, blueTone, 0f, 0f,
                0f, 0f, 0f, alphaTone, 0f
        )))

        colorMatrixValue.postConcat(preMode)

      }

      baseColorMatrix?.let {
        colorMatrixValue.postConcat(it)
      }

      colorMatrixValue.postConcat(ColorMatrixUtils.saturationMod(saturationValue))
      colorMatrixValue.postConcat(ColorMatrixUtils.contrastMod(contrastValue))
      colorMatrixValue.postConcat(ColorMatrixUtils.brightnessMod(brightnessValue))
      colorMatrixValue.postConcat(ColorMatrixUtils.alphaSatMatrix(opacityValue))

      extraColorMatrix?.let {
        colorMatrixValue.postConcat(it)
      }

      // Fired only after a real rebuild, so listeners hear once per invalidation, even though the
      // trigger is a read of colorMatrix.
      dispatchEvent(EVENT_COLOR_FILTER)
    }
  }

  companion object {

    const val START_TIME = "SpriteLayer.START_TIME"

    const val END_TIME = "SpriteLayer.END_TIME"

    const val EVENT_PLACEMENT_INVALID = "SpriteLayer.PLACEMENT_INVALID"

    const val EVENT_POSITION = "SpriteLayer.POSITION"

    const val EVENT_FLIP_HORIZONTAL = "SpriteLayer.FLIP_HORIZONTAL"

    const val EVENT_FLIP_VERTICAL = "SpriteLayer.FLIP_VERTICAL"

    const val EVENT_COLOR_FILTER = "SpriteLayer.COLOR_FILTER"
  }

}
