/*
 * Converts Android's 4x5 ColorMatrix into a 4x4 matrix by dropping the fifth column, and passes
 * that column, divided by 255, as a per-channel offset.
 */
package colorfilter

import android.graphics.ColorMatrix

class ColorMatrixTransform : ColorFilterBase() {
    private val matrix = FloatArray(16)

    fun setColorMatrix(cm: ColorMatrix) {
        val array = cm.array
        System.arraycopy(array, 0, matrix, 0, 4)
        System.arraycopy(array, 5, matrix, 4, 4)
        System.arraycopy(array, 10, matrix, 8, 4)
        System.arraycopy(array, 15, matrix, 12, 4)
        setMatrix(matrix)
        setOffset(
            array[4] / 255f,
            array[9] / 255f,
            array[14] / 255f,
            array[19] / 255f,
        )
    }
}
