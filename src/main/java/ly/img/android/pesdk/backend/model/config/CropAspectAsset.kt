/*
 * Describes one crop ratio as plain immutable fields and carries it across a Parcel. The parcel
 * constructor reads the fields back in exactly the order writeToParcel writes them, after the
 * BaseAsset part, with each Boolean stored as one byte. `aspect` derives the ratio from width and
 * height, and `hasFixedSize` checks fixedWidth and fixedHeight. For example, 16 and 9 give an
 * aspect of about 1.78, and -1 and -1 give -1.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

/**
 * A crop aspect the transform tool offers: a ratio of [width] to [height], or, when [isFixed], the
 * free crop that keeps whatever ratio the user drags.
 */
class CropAspectAsset : BaseAsset {
    val width: Int
    val height: Int
    val isFixed: Boolean
    val color: Int
    val cornerRadius: Float
    val shouldExportWithCropMask: Boolean
    val isCropMaskEnabled: Boolean

    /** The user can't change a locked aspect. */
    val isLocked: Boolean
    private val fixedWidth: Int
    private val fixedHeight: Int

    @JvmOverloads
    constructor(
        id: String,
        width: Int,
        height: Int,
        isFixed: Boolean,
        color: Int = Color.TRANSPARENT,
        cornerRadius: Float = 0.5f,
        shouldExportWithCropMask: Boolean = false,
        isCropMaskEnabled: Boolean = false,
        isLocked: Boolean = false,
        fixedWidth: Int = -1,
        fixedHeight: Int = -1
    ) : super(id) {
        this.width = width
        this.height = height
        this.isFixed = isFixed
        this.color = color
        this.cornerRadius = cornerRadius
        this.shouldExportWithCropMask = shouldExportWithCropMask
        this.isCropMaskEnabled = isCropMaskEnabled
        this.isLocked = isLocked
        this.fixedWidth = fixedWidth
        this.fixedHeight = fixedHeight
    }

    /**
     * Fields are read in the same order writeToParcel writes them. A field added to one method
     * must go in the same position in the other, or every later field reads shifted bytes.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        width = parcel.readInt()
        height = parcel.readInt()
        // Only a byte of exactly 1 reads as true, matching the 1 or 0 that writeToParcel writes.
        isFixed = parcel.readByte().toInt() == 1
        color = parcel.readInt()
        cornerRadius = parcel.readFloat()
        shouldExportWithCropMask = parcel.readByte().toInt() == 1
        isCropMaskEnabled = parcel.readByte().toInt() == 1
        isLocked = parcel.readByte().toInt() == 1
        fixedWidth = parcel.readInt()
        fixedHeight = parcel.readInt()
    }

    /** An export with this aspect has the size [fixedWidth] x [fixedHeight]. */
    fun hasFixedSize() = fixedWidth > 0 && fixedHeight > 0

    /**
     * The size fields are private and exposed through these functions. Each one is -1 when the
     * constructor was given no fixed size.
     */
    fun fixedWidth() = fixedWidth

    fun fixedHeight() = fixedHeight

    /** width / height, or -1 for the free crop. */
    val aspect: Float
        get() = if (width > 0 && height > 0) width.toFloat() / height else -1f

    override val configType: Class<*>
        get() = CropAspectAsset::class.java

    override fun describeContents() = 0

    /**
     * The BaseAsset part is written first, because the parcel constructor reads it first through
     * super(parcel).
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeByte(if (isFixed) 1 else 0)
        dest.writeInt(color)
        dest.writeFloat(cornerRadius)
        dest.writeByte(if (shouldExportWithCropMask) 1 else 0)
        dest.writeByte(if (isCropMaskEnabled) 1 else 0)
        dest.writeByte(if (isLocked) 1 else 0)
        dest.writeInt(fixedWidth)
        dest.writeInt(fixedHeight)
    }

    companion object {
        /**
         * `FREE_CROP` has a width and height of -1, so its aspect is -1 and hasFixedSize is false.
         */
        @JvmField
        val FREE_CROP = CropAspectAsset("imgly_crop_free", -1, -1, true)

        @JvmField
        val CREATOR = object : Parcelable.Creator<CropAspectAsset> {
            // Rebuilds the asset through the private parcel constructor.
            override fun createFromParcel(source: Parcel) = CropAspectAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<CropAspectAsset>(size)
        }
    }
}
