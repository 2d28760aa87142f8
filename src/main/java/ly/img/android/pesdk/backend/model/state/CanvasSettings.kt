package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/** Stores how sprites on the canvas can be moved and selected */
@Suppress("unused")
open class CanvasSettings : ImglySettings {

    /**
     * Returns true if it is allowed to move a sprite without having the sprite selected
     */
    var moveSpritesWithoutSelection: Boolean by Property<Boolean>(
            false,
            Boolean::class.javaObjectType,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    /**
     * Returns true if it is allowed for the movement over a sprite to automatically selects it
     */
    var autoSelectSprites: Boolean by Property<Boolean>(
            true,
            Boolean::class.javaObjectType,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    /**
     * With no parcel, the settings start from the defaults given in the property declarations.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any = super.clone()

    /**
     * Required by Parcelable so that these settings can be rebuilt when passed in a Parcel.
     */
    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<CanvasSettings> {
            override fun createFromParcel(source: Parcel) = CanvasSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<CanvasSettings>(size)
        }
    }
}
