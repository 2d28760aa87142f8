package resources

/**
 * The layouts of the title bar: the bar, one title text, and the tab bar.
 */
object Layouts {
    /**
     * These are layout resource ids, for inflating with a LayoutInflater.
     */
    @JvmField
    val titleBar = R.layout.imgly_title_bar

    @JvmField
    val titleText = R.layout.imgly_title_text

    @JvmField
    val tabBar = R.layout.imgly_tab_bar
}
