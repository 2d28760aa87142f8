package geometry

import android.os.Parcel
import android.os.Parcelable

/**
 * The size of an image or video frame in pixels.
 */
class ImageSize(@JvmField val width: Int, @JvmField val height: Int) : Parcelable {

    val isZero: Boolean
        get() = width <= 0 || height <= 0

    /** True for a size that is to be taken from elsewhere, as [DEFAULT]. */
    val isAuto: Boolean
        get() = isZero

    /** width / height, or 1 for an empty size. */
    val aspect: Double
        get() = if (isZero) 1.0 else width.toDouble() / height

    override fun equals(other: Any?) = other is ImageSize && other.width == width && other.height == height

    override fun hashCode() = 31 * width + height

    override fun toString() = "ImageSize(${width}x$height)"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(width)
        dest.writeInt(height)
    }

    companion object {
        @JvmField
        val EMPTY = ImageSize(0, 0)

        /** No size of its own: the size is taken from the source. */
        @JvmField
        val DEFAULT = ImageSize(0, 0)

        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageSize> {
            override fun createFromParcel(source: Parcel) = ImageSize(source.readInt(), source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<ImageSize>(size)
        }
    }
}
