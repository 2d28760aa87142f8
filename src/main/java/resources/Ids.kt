package resources

/**
 * The ids the title bar and the tab bar give their views.
 */
object Ids {
    /**
     * These are generated resource ids; they may change between builds, so don't store them.
     */
    @JvmField
    val tabContainer = R.id.imgly_title_bar_tab_container

    @JvmField
    val tabBar = R.id.imgly_tab_bar

    @JvmField
    val tabList = R.id.imgly_tab_list
}
