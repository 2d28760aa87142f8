/*
 * Holds the chosen filter and its intensity as delegated properties. Writes to the intensity are
 * clamped into 0 to 1. Attaching to a handler sends both the filter and the intensity events, so
 * listeners learn the current values. In onReady, when the FILTER config key is present, both
 * values are reset to no filter and full intensity.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import config.ConfigKey
import app.filter.FilterAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils

open class FilterSettings : ImglySettings {
    private val filterDelegate = Property(FilterAsset.NONE, FilterAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf("FilterSettings.FILTER"), null, null, null, null, null)

    private var filterValue: FilterAsset by filterDelegate


    private val filterIntensityDelegate = Property(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf("FilterSettings.INTENSITY"), null, null, null, null, null)
    private var filterIntensityValue: Float by filterIntensityDelegate


    var filter: FilterAsset
        get() = this.filterValue
        set(value) {
            this.filterValue = value
        }

    var filterIntensity: Float
        get() = this.filterIntensityValue
        set(filterIntensity) {
            // Example: 1.4 is stored as 1, and -0.2 as 0.
            this.filterIntensityValue = MathUtils.clamp(filterIntensity, 0f, 1f)
        }

    constructor()

    protected constructor(parcel: Parcel) : super(parcel)

    override fun attachToHandler(stateHandler: StateHandler) {
        super.attachToHandler(stateHandler)
        // Runs after super so the events reach the handler just attached.
        updateFilterState()
    }

    /** Announces the current filter and intensity to the handler attached to. */
    private fun updateFilterState() {
        notifyChanged("FilterSettings.FILTER")
        notifyChanged("FilterSettings.INTENSITY")
    }

    override fun onReady() {
        super.onReady()
        if (isEnabled) {
            filterValue = FilterAsset.NONE
            filterIntensityValue = 1f
        }
    }

    /**
     * True only when the configuration has the FILTER key.
     */
    val isEnabled: Boolean get() = hasConfigKey(ConfigKey.FILTER)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any = super.clone()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilterSettings> = object : Parcelable.Creator<FilterSettings> {
            override fun createFromParcel(source: Parcel): FilterSettings? {
                // Rebuilds the settings through the protected Parcel constructor.
                return FilterSettings(source)
            }

            override fun newArray(size: Int): Array<FilterSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
