/*
 * String resource ids for the names of the colours in the colour lists, one JvmField per colour so
 * Java reads each as a static field. The first two name the custom and no-colour entries, and the
 * rest name fixed colours.
 */
package uires

import uiresources.R

/**
 * The names of the colours of the colour lists.
 */
object UiStrings {
    @JvmField
    val customColor = R.string.pesdk_common_title_customColor

    @JvmField
    val noColor = R.string.pesdk_common_title_noColor

    @JvmField
    val white = R.string.pesdk_common_title_whiteColor

    @JvmField
    val gray = R.string.pesdk_common_title_grayColor

    @JvmField
    val black = R.string.pesdk_common_title_blackColor

    @JvmField
    val lightBlue = R.string.pesdk_common_title_lightBlueColor

    @JvmField
    val blue = R.string.pesdk_common_title_blueColor

    @JvmField
    val purple = R.string.pesdk_common_title_purpleColor

    @JvmField
    val orchid = R.string.pesdk_common_title_orchidColor

    @JvmField
    val pink = R.string.pesdk_common_title_pinkColor

    @JvmField
    val red = R.string.pesdk_common_title_redColor

    @JvmField
    val orange = R.string.pesdk_common_title_orangeColor

    @JvmField
    val gold = R.string.pesdk_common_title_goldColor

    @JvmField
    val yellow = R.string.pesdk_common_title_yellowColor

    /**
     * The field name and the resource name differ here: lime reads the title resource named for
     * olive.
     */
    @JvmField
    val lime = R.string.pesdk_common_title_oliveColor

    @JvmField
    val green = R.string.pesdk_common_title_greenColor

    /**
     * aqua reads the resource named aquamarin, so search for that name when changing the text.
     */
    @JvmField
    val aqua = R.string.pesdk_common_title_aquamarinColor
}
