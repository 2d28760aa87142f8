package res

import resources.R

/**
 * Drawables the editor's widgets use by default.
 */
object Drawables {
    /** The thumb of a [ly.img.android.pesdk.ui.widgets.SeekSlider]. */
    @JvmField
    val sliderThumb = R.drawable.imgly_slider_thumb
}
