/*
 * Holds the UI settings of the sprite duration tool, chiefly the quick option list that
 * SpriteDurationToolPanel reads through createQuickOptionList to fill its option bar. The list is
 * built as the default value of a settings property when an instance is constructed. The optional
 * parcel goes to ImglySettings, so CREATOR can rebuild an instance from a parcel.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.model.state

import android.os.Parcel
import android.os.Parcelable

import f3.DrawableResources
import f3.StringResources

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel

import m3.Entity
import m3.EntityGroups
import m3.SimpleEntity
import m3.ToggleEntity

/**
 * Ui configuration for the "sprite duration" editor.
 */
open class UiConfigSpriteDuration(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * The quick option list of the trim view: play/pause, undo and redo.
     */
    @Suppress("PropertyName")
    val quickOptionListTrimView: DataSourceArrayList<Entity> by ImglySettings.Property(
        DataSourceArrayList<Entity>().also {
            // Each inner list is one group. The ids are the options SpriteDurationToolPanel
            // handles; any other id falls to the panel's no-op branch.
            EntityGroups.fillList(
                list = it,
                groups = listOf(
                    emptyList(),
                    listOf(
                        ToggleEntity(
                            SpriteDurationToolPanel.OPTION_PLAY_PAUSE,
                            StringResources.pesdk_backend_sprite_duration_playPause_button,
                            ImageSource.create(DrawableResources.imgly_icon_play_pause_option)
                        )
                    ),
                    listOf(
                        SimpleEntity(SpriteDurationToolPanel.OPTION_UNDO, DrawableResources.imgly_icon_undo, false),
                        SimpleEntity(SpriteDurationToolPanel.OPTION_REDO, DrawableResources.imgly_icon_redo, false)
                    )
                )
            )
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )

    /**
     * Returns false unconditionally, so these settings report themselves as not persistent.
     */
    fun isPersistent(): Boolean = false

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigSpriteDuration> = object : Parcelable.Creator<UiConfigSpriteDuration> {
            // Rebuilds the settings by passing the parcel through the constructor to
            // ImglySettings.
            override fun createFromParcel(source: Parcel) = UiConfigSpriteDuration(source)
            // The array starts with every slot null; the Parcelable machinery fills it.
            override fun newArray(size: Int): Array<UiConfigSpriteDuration?> = arrayOfNulls(size)
        }
    }
}
