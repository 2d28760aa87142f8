package ly.img.android.pesdk.utils

import android.graphics.Bitmap
import android.util.TypedValue
import context.AppContext

/**
 * The shared empty bitmap handed out where an image can't be decoded, and what the editor needs to
 * know of a drawable resource's file.
 */
object EmptyBitmapProvider {
    @JvmField
    val EMPTY: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /** The entry name of a resource, as a title for it. */
    @JvmStatic
    fun getResourceName(resourceId: Int): String = AppContext.resources.getResourceEntryName(resourceId)

    @JvmStatic
    fun isXmlResource(resourceId: Int) = resourceFile(resourceId).endsWith(".xml")

    @JvmStatic
    fun isGifResource(resourceId: Int) = resourceFile(resourceId).endsWith(".gif")

    private fun resourceFile(resourceId: Int): String {
        val value = TypedValue()
        AppContext.resources.getValue(resourceId, value, true)
        return value.string?.toString()?.lowercase() ?: ""
    }
}
