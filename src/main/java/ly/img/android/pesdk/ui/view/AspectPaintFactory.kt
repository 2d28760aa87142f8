/*
 * Builds a new anti-aliased, bitmap-filtering Paint on every invocation.
 */
package ly.img.android.pesdk.ui.view

import android.graphics.Paint

internal object AspectPaintFactory : () -> Paint {
    override operator fun invoke(): Paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
}
