package ly.img.android.pesdk.ui.model.state

import android.content.pm.ActivityInfo
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Config state for the ui screen orientation features. It contains the [selected orientation mode][Mode]
 */
open class UIConfigScreenOrientation(parcel: Parcel? = null) : ImglySettings(parcel), Parcelable {

    /**
     * The possible Orientations
     */
    enum class Mode(val value: Int) {
        /**
         * Initialize in selected mode ([ActivityInfo.SCREEN_ORIENTATION_PORTRAIT])
         */
        PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),

        /**
         * Initialize in selected mode ([ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE])
         */
        LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),

        /**
         * Sensor orientation (All rotations)
         */
        SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR),

        /**
         * Apply the current orientation locked, and ignore all later changes
         */
        LOCKED(ActivityInfo.SCREEN_ORIENTATION_LOCKED),

        /**
         * Ignored orientation, use your orientation set in AndroidManifest.xml
         */
        MANIFEST(-1)
    }

    /**
     * Specify a desired mode for the screen orientation setting (see [Mode]).
     *
     * [Mode.MANIFEST] uses the orientation set in the AndroidManifest.xml.
     *
     * [Mode.LANDSCAPE] and [Mode.PORTRAIT] will lock the orientation of the screen.
     *
     * [Mode.LOCKED] will lock the screen at the moment the activity is started.
     *
     * [Mode.SENSOR] follows the rotation of the device.
     *
     * @see [Mode.LANDSCAPE]
     * @see [Mode.PORTRAIT]
     * @see [Mode.SENSOR]
     * @see [Mode.MANIFEST]
     * @see [Mode.LOCKED]
     */
    var mode by Property(
        Mode.MANIFEST,
        Mode::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf("UIConfigScreenOrientation.ORIENTATION_MODE_CHANGE"),
        null, null, null, null, null
    )

    /**
     * Holds a raw orientation int rather than a Mode, so it is nullable and null is its default.
     * No change events are declared for it, unlike mode.
     */
    internal var manifestValue by Property<Int?>(
        null,
        Int::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null, null, null, null, null
    )

    /**
     * Only widens the inherited clone to public. The copy is whatever ImglySettings.clone
     * produces.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Companion holding the parcel factory for this settings class.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UIConfigScreenOrientation> = object : Parcelable.Creator<UIConfigScreenOrientation> {
            override fun createFromParcel(source: Parcel): UIConfigScreenOrientation {
                // Builds the settings through the same constructor as the no-argument case,
                // passing the parcel on to ImglySettings.
                return UIConfigScreenOrientation(source)
            }

            override fun newArray(size: Int): Array<UIConfigScreenOrientation?> {
                // The array is left empty; the Parcelable contract only needs the right type and
                // length.
                return arrayOfNulls(size)
            }
        }
    }
}
