package ly.img.android.pesdk.utils

import android.graphics.ColorMatrix

/**
 * Colour matrices for the sprite adjustments; each value is 0 for "no change" (1 for opacity).
 */
object ColorMatrixUtils {
    /** Saturation from -1 (grey) over 0 (unchanged) upwards. */
    @JvmStatic
    fun saturationMod(saturation: Float) = ColorMatrix().apply { setSaturation(saturation + 1f) }

    /** Contrast around the middle grey, from -1 (flat grey) over 0 (unchanged) upwards. */
    @JvmStatic
    fun contrastMod(contrast: Float): ColorMatrix {
        val scale = contrast + 1f
        // Keeps mid grey fixed: at scale 2 the offset is -127.5, so 127.5 * 2 - 127.5 = 127.5,
        // while 0 maps below 0.
        val offset = 127.5f * (1f - scale)
        return ColorMatrix(floatArrayOf(
            scale, 0f, 0f, 0f, offset,
            0f, scale, 0f, 0f, offset,
            0f, 0f, scale, 0f, offset,
            0f, 0f, 0f, 1f, 0f
        ))
    }

    /** Brightness from -1 (black) over 0 (unchanged) to 1 (white). */
    @JvmStatic
    fun brightnessMod(brightness: Float): ColorMatrix {
        // Added to each colour channel in 0..255, so 0.5 adds 127.5; alpha stays unchanged.
        val offset = brightness * 255f
        return ColorMatrix(floatArrayOf(
            1f, 0f, 0f, 0f, offset,
            0f, 1f, 0f, 0f, offset,
            0f, 0f, 1f, 0f, offset,
            0f, 0f, 0f, 1f, 0f
        ))
    }

    /** Opacity from 0 (transparent) to 1 (unchanged). */
    @JvmStatic
    fun alphaSatMatrix(opacity: Float) = ColorMatrix().apply { setScale(1f, 1f, 1f, opacity) }
}
