package res

import uiresources.R

/**
 * The attributes the crop views read from their layout: the colours of the box's stroke and fill.
 */
object CropViewStyleable {
    @JvmField
    val attrs: IntArray = R.styleable.CropAspectView

    /**
     * These are indices into attrs, for a TypedArray obtained with attrs.
     */
    @JvmField
    val strokeColor = R.styleable.CropAspectView_imgly_strokeColor

    @JvmField
    val fillColor = R.styleable.CropAspectView_imgly_fillColor
}
