package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import panelitem.CropItem
import panelitem.CropResetItem
import panelitem.ToggleCropItem
import uiresources.R

/**
 * Config of the transform tool: the items of its aspect list ([aspectList]), found by the ids of the
 * crop aspects (`CropAspectAsset`) they apply.
 */
open class UiConfigAspect : ImglySettings {

    /**
     * Reset, the free crop, 1:1 and the ratios that turn with the image (16:9 and 9:16 in one item,
     * and so on).
     */
    var aspectList: DataSourceIdItemList by ImglySettings.Property(
        DataSourceIdItemList().apply {
            // The list is shown in this order.
            add(CropResetItem())
            // Only the free crop gets its own title and icon; the others are given by aspect id
            // alone.
            add(CropItem("imgly_crop_free", R.string.imgly_crop_free_title, ImageSource.create(R.drawable.imgly_icon_crop_free)))
            add(CropItem("imgly_crop_1_1"))
            // One item holds both orientations' ids: 16:9 and 9:16.
            add(ToggleCropItem("imgly_crop_16_9", "imgly_crop_9_16"))
            add(ToggleCropItem("imgly_crop_4_3", "imgly_crop_3_4"))
            add(ToggleCropItem("imgly_crop_3_2", "imgly_crop_2_3"))
        },
        DataSourceIdItemList::class.java, RevertStrategy.NONE, true, arrayOf(), null, null, null, null, null
    )

    constructor() : super()

    /**
     * Used by CREATOR to restore the settings from a parcel.
     */
    protected constructor(parcel: Parcel) : super(parcel)

    public override fun clone(): Any = super.clone()

    companion object {
        // Parcelable needs CREATOR as a static field, hence @JvmField.
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigAspect> = object : Parcelable.Creator<UiConfigAspect> {
            override fun createFromParcel(source: Parcel): UiConfigAspect = UiConfigAspect(source)

            override fun newArray(size: Int): Array<UiConfigAspect?> = arrayOfNulls(size)
        }
    }
}
