package resources

/**
 * The attributes the title bar reads from its layout.
 */
object Styleables {
    @JvmField
    val titleBar: IntArray = R.styleable.ImgLyTitleBar

    @JvmField
    val titleBarTabContent = R.styleable.ImgLyTitleBar_imgly_titleBarTabContent
}
