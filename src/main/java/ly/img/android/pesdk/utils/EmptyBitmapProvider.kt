package ly.img.android.pesdk.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.TypedValue
import context.AppContext

/**
 * The shared empty bitmap handed out where an image can't be decoded, and what the editor needs to
 * know of a drawable resource's file.
 */
object EmptyBitmapProvider {
    /**
     * One 1x1 bitmap shared by all callers, so a change to it is seen everywhere.
     */
    @JvmField
    val EMPTY: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /** The entry name of a resource, as a title for it. */
    @JvmStatic
    fun getResourceName(resourceId: Int): String = AppContext.resources.getResourceEntryName(resourceId)

    @JvmStatic
    fun isXmlResource(resourceId: Int) = resourceFile(resourceId).endsWith(".xml")

    @JvmStatic
    fun isGifResource(resourceId: Int) = resourceFile(resourceId).endsWith(".gif")

    /** The size in pixels of the image of a drawable resource, as `[width, height]`. */
    @JvmStatic
    fun getResourceSize(resources: Resources, resourceId: Int): IntArray {
        // Only the bounds are read; no pixels are decoded and decodeResource returns null.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(resources, resourceId, options)
        // Both are -1 when the resource can't be decoded.
        return intArrayOf(options.outWidth, options.outHeight)
    }

    private fun resourceFile(resourceId: Int): String {
        val value = TypedValue()
        AppContext.resources.getValue(resourceId, value, true)
        // Lowercased so .XML and .GIF match too; a value without a file string gives an empty
        // string, which matches neither.
        return value.string?.toString()?.lowercase() ?: ""
    }
}
