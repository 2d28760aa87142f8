package ly.img.android.pesdk.backend.exif.modes

import android.os.Parcel
import android.os.Parcelable

/**
 * Keeps the EXIF metadata of the source in the export, with the tag values set on it.
 */
class ExifModeOption() : ExifMode() {
    /**
     * Reads the tag values ExifMode.writeToParcel wrote.
     */
    private constructor(parcel: Parcel) : this() {
        readTagValues(parcel)
    }

    /**
     * The source's segment is passed on unchanged. A source without EXIF gives null, so the export
     * then has none.
     */
    override fun exifSegment(sourceExif: ByteArray?): ByteArray? = sourceExif

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExifModeOption> {
            override fun createFromParcel(source: Parcel) = ExifModeOption(source)
            override fun newArray(size: Int) = arrayOfNulls<ExifModeOption>(size)
        }
    }
}
