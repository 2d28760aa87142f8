/*
 * Exposes title bar and seek slider attribute resources to Java. Each single attribute value is an
 * index into the IntArray above it, used when reading obtained styled attributes.
 */
package resources

/**
 * The attributes the title bar and the seek slider read from their layouts.
 */
object Styleables {
    @JvmField
    val titleBar: IntArray = R.styleable.ImgLyTitleBar

    @JvmField
    val titleBarTabContent = R.styleable.ImgLyTitleBar_imgly_titleBarTabContent

    @JvmField
    val seekSlider: IntArray = R.styleable.SeekSlider

    @JvmField
    val seekSliderThumb = R.styleable.SeekSlider_imgly_seekSliderThumb

    @JvmField
    val seekSliderMin = R.styleable.SeekSlider_imgly_seekSliderMin

    @JvmField
    val seekSliderMax = R.styleable.SeekSlider_imgly_seekSliderMax

    @JvmField
    val seekSliderTrackColor = R.styleable.SeekSlider_imgly_seekSliderTrackColor

    @JvmField
    val seekSliderProgressColor = R.styleable.SeekSlider_imgly_seekSliderProgressColor
}
