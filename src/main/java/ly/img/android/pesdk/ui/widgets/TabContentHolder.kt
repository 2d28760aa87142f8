package ly.img.android.pesdk.ui.widgets

/**
 * The content a tab of the [ImgLyTabBar] shows.
 */
interface TabContentHolder
