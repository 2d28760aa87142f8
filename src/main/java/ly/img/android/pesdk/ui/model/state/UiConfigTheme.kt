/*
 * Stores the editor's theme as a single settable Int property, 0 by default, and makes these
 * settings parcelable through CREATOR and the protected Parcel constructor.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * This class is used to define the theme of VE- / PE.SDK
 */
open class UiConfigTheme : ImglySettings {

    /**
     * Uses RevertStrategy.NONE, unlike the text settings, which use PRIMITIVE.
     */
    var theme: Int by ImglySettings.Property(
        0, Int::class.javaObjectType, RevertStrategy.NONE, false, arrayOf(), null, null, null, null, null
    )

    constructor() : super()

    protected constructor(parcel: Parcel) : super(parcel)

    public override fun clone(): Any {
        return super.clone()
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigTheme> = object : Parcelable.Creator<UiConfigTheme> {
            // CREATOR can call the protected constructor because it sits inside the class.
            override fun createFromParcel(source: Parcel): UiConfigTheme = UiConfigTheme(source)

            override fun newArray(size: Int): Array<UiConfigTheme?> = arrayOfNulls(size)
        }
    }
}
