/*
 * Holds the editor's source Uri, which is null until set, as parcelable settings whose custom
 * revert is turned off. Its companion builds a composition Uri that carries width, height and
 * frame rate as query parameters.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class LoadSettings : ImglySettings {
    private val sourceDelegate = Property<Uri?>(null, Uri::class.java, RevertStrategy.PRIMITIVE, false, arrayOf("LoadSettings.SOURCE"), null, null, null, null, null)

    var source: Uri? by sourceDelegate


    constructor()

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Always false for these settings.
     */
    override fun hasCustomRevert(): Boolean = false

    @Throws(CloneNotSupportedException::class)
    public override fun clone() = super.clone()

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LoadSettings> = object : Parcelable.Creator<LoadSettings> {
            override fun createFromParcel(source: Parcel): LoadSettings? {
                return LoadSettings(source)
            }

            override fun newArray(size: Int): Array<LoadSettings?> {
                return arrayOfNulls(size)
            }
        }

        fun buildCompositionUri(width: Int, height: Int, framesPerSecond: Int): Uri {
            // Example: (1920, 1080, 30) gives a composition_video Uri with
            // width=1920&height=1080&fps=30. The values are inserted without any check.
            return Uri.parse("VESDK://composition_video?width=$width&height=$height&fps=$framesPerSecond")
        }
    }
}
