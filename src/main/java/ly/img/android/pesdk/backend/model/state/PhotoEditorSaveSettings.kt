/*
 * Extends SaveSettings with two photo export options, an EXIF mode defaulting to ExifModeOption()
 * and a JPEG quality defaulting to 80. The CREATOR rebuilds instances from a Parcel through the
 * Parcel constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.exif.modes.ExifMode
import ly.img.android.pesdk.backend.exif.modes.ExifModeOption

open class PhotoEditorSaveSettings constructor(parcel: Parcel? = null) : SaveSettings(parcel) {

    @Suppress("MemberVisibilityCanBePrivate")
    val exifMode by property<ExifMode>(ExifModeOption())

    @Suppress("MemberVisibilityCanBePrivate")
    val jpegQuality by property<Int>(80, "AbstractSaveSettings.JPEG_QUALITY")

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {
        /**
         * Exposed as a static JVM field so Android's Parcelable machinery can find it when
         * unparceling; newArray returns an all-null array of the requested size.
         */
        @field:JvmField
        val CREATOR = object : Parcelable.Creator<PhotoEditorSaveSettings?> {
            override fun createFromParcel(source: Parcel): PhotoEditorSaveSettings? {
                return PhotoEditorSaveSettings(source)
            }
            override fun newArray(size: Int): Array<PhotoEditorSaveSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
