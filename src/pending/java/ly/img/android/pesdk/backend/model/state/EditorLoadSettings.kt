/*
 * Gives lazy access to the LoadSettings and LoadState objects obtained through obtainSettings, and
 * keeps a preview size shared by all instances. Instances come from the public no-argument
 * constructor or from a Parcel through CREATOR, which can use the protected parcel constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import resources.ImageResources

/** Gives lazy access to the load settings and the load state of the editor. */
@Suppress("unused")
open class EditorLoadSettings : ImglySettings {
    /**
     * obtainSettings runs on the first read and not at construction; the result is cached for
     * later reads.
     */
    val loadSettings: LoadSettings by lazy { obtainSettings(LoadSettings::class.java) }
    val loadState: LoadState by lazy { obtainSettings(LoadState::class.java) }

    @Suppress("unused")
    constructor() : super()

    @Suppress("MemberVisibilityCanBePrivate")
    protected constructor(parcel: Parcel) : super(parcel)

    override fun hasCustomRevert() = false

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any = super.clone()

    override fun describeContents(): Int = 0

    /**
     * previewSize is a mutable static field, so a change affects every instance at once.
     */
    companion object {

        /**
         * Size of the result preview
         */
        @JvmField
        var previewSize = 64
        /**
         * Created once, when the companion object is first initialised.
         */
        private val defaultImageSource = ImageSource.create(ImageResources.defaultImage)

        @JvmField
        val CREATOR: Parcelable.Creator<EditorLoadSettings> =
                object : Parcelable.Creator<EditorLoadSettings> {
                    override fun createFromParcel(source: Parcel) = EditorLoadSettings(source)
                    override fun newArray(size: Int) = arrayOfNulls<EditorLoadSettings>(size)
                }
    }

}
