/*
 * Decodes raster images from a raw resource or an input stream with BitmapFactory. decodeSize
 * reads only the header, and decodeAsBitmap decodes the whole image or just a region of it at a
 * sample size. Every read goes through openStream. Read failures come back as ImageSize.EMPTY or a
 * null bitmap instead of throwing.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import app.geometry.MultiRect
import geometry.ImageSize
import java.io.InputStream

/**
 * Reads raster images (JPEG, PNG, WebP, BMP, GIF, HEIC) from a resource or an uri with
 * [BitmapFactory], whole or as a region, at a sample size.
 */
class BitmapDecoder : RasterDecoder {
    constructor(resources: Resources, uri: Uri) : super(resources, uri)

    constructor(resources: Resources, resourceId: Int) : super(resources, resourceId)

    /**
     * A resource gets a new raw stream on each call, while any other source uses the inherited
     * inputStream.
     */
    private fun openStream(): InputStream =
        if (sourceType == SOURCE.RESOURCE) resources.openRawResource(resourceId) else inputStream

    override fun decodeSize(): ImageSize {
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            openStream().use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            return ImageSize.EMPTY
        }
        // A zero or negative dimension means the header could not be read.
        return if (options.outWidth > 0 && options.outHeight > 0) ImageSize(options.outWidth, options.outHeight) else ImageSize.EMPTY
    }

    override fun decodeAsBitmap(sourceBound: MultiRect?, inSampleSize: Int): Bitmap? {
        // Zero or negative sizes become 1, and a sample of 4 gives a quarter of the width and
        // height.
        val sample = inSampleSize.coerceAtLeast(1)
        val options = BitmapFactory.Options().apply { this.inSampleSize = sample }
        return try {
            if (sourceBound == null) {
                openStream().use { BitmapFactory.decodeStream(it, null, options) }
            } else {
                val region = sourceBound.toRounded()
                val size = size
                // Clipping to the image, a bound of (-10, 0, 50, 50) on a 40×40 image becomes (0,
                // 0, 40, 40).
                region.intersect(0, 0, size.width, size.height)
                // If the region decoder can't be made or gives null, the whole image is decoded at
                // the same sample and cut by fallbackCrop.
                openStream().use { stream ->
                    @Suppress("DEPRECATION")
                    val decoder = BitmapRegionDecoder.newInstance(stream, false)
                    try {
                        decoder?.decodeRegion(region, options)
                    } finally {
                        // Recycling in finally frees the native decoder even when decodeRegion
                        // throws.
                        decoder?.recycle()
                    }
                } ?: fallbackCrop(openStream().use { BitmapFactory.decodeStream(it, null, options) }, sourceBound, options.inSampleSize)
            }
        } catch (e: Exception) {
            null
        }
    }

    override fun getDrawable(): Drawable = BitmapDrawable(resources, decodeAsBitmap(null, 1))
}
