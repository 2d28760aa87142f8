package texture

import android.graphics.Bitmap

/**
 * Stand-in for a GL texture uploaded from a Bitmap (the editor's GL renderer is not part of this build).
 */
open class TextureResult : ImageResult() {
    /**
     * Public here, so any caller can replace the image. Null leaves the texture empty, with size
     * 0.
     */
    public override fun setBitmap(bitmap: Bitmap?) {
        super.setBitmap(bitmap)
    }

    /** Uploads [bitmap] as the texture's image. */
    fun loadImage(bitmap: Bitmap?) = setBitmap(bitmap)

    /** GL sampling parameters; the stand-in's programs read the texels as they are. */
    fun setFilterAndWrap(filter: Int, wrap: Int) {
    }
}
