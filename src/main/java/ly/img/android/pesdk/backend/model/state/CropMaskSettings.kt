/*
 * Holds one integer, the crop mask radius, as a Property that starts at 0, uses the PRIMITIVE
 * revert strategy and is tagged with the RADIUS event name. Instances are created empty or rebuilt
 * from a Parcel through CREATOR.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Settings for the crop mask/frame around the current image/photo.
 */
@Suppress("unused")
open class CropMaskSettings : ImglySettings {

    /**
     * Radius of the crop mask
     */
    var radius: Int by Property<Int>(
            0,
            Int::class.javaObjectType,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf(RADIUS),
            null, null, null, null, null
    )

    @Suppress("MemberVisibilityCanBePrivate")
    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any = super.clone()

    companion object {
        // Event name attached to radius, in the same ClassName.FIELD form used by the other
        // settings' event names.
        private const val RADIUS = "CropMaskSettings.RADIUS"

        @JvmField
        val CREATOR = object : Parcelable.Creator<CropMaskSettings> {
            override fun createFromParcel(source: Parcel) = CropMaskSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<CropMaskSettings>(size)
        }
    }
}
