package ly.img.android.pesdk.ui.viewholder

import android.view.View
import android.widget.TextView
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.widgets.ImageSourceView
import m3.Entity
import m3.ColorEntity
import m3.SimpleEntity
import m3.TextOptionEntity
import m3.ToggleEntity
import uiresources.R

/**
 * The view holder of an option of a quick option bar (`uires.ItemLayouts.optionItem`): its icon,
 * shown as selected while a toggle option is on (and disabled while it can't be used), a colour
 * option over its colour, and its word: a toggle's title, else the word of its id in the text
 * panel's options (text option entities) or the sprite duration panel's (simple entities). An
 * empty place shows nothing.
 */
open class OptionViewHolder(view: View) : ListAdapter.DataViewHolder<Entity>(view) {
    private val image: ImageSourceView = view.requireViewById(R.id.imgly_item_image)
    private val label: TextView = view.requireViewById(R.id.imgly_item_label)

    override fun bindData(data: Entity) {
        when (data) {
            is ToggleEntity -> {
                image.setImageSource(data.imageSource)
                image.isSelected = data.checked
                // Enabled state is set only for toggles.
                itemView.isEnabled = data.isEnabled()
            }
            is SimpleEntity -> image.setImageResource(data.drawableRes)
            is TextOptionEntity -> {
                // Icon 0 means none. The old drawable is cleared so a reused view shows no stale
                // icon.
                data.getIcon().let { if (it != 0) image.setImageResource(it) else image.setImageDrawable(null) }
                // 0 is transparent, so non-colour options lose a colour left over from a previous
                // bind.
                image.setBackgroundColor(if (data is ColorEntity) data.getColor() else 0)
            }
            else -> image.setImageDrawable(null)
        }
        val resources = itemView.resources
        label.text = when (data) {
            is ToggleEntity -> resources.getString(data.titleRes)
            is TextOptionEntity -> resources.getStringArray(R.array.pesdk_text_option_titles).getOrNull(data.id)
            is SimpleEntity -> resources.getStringArray(R.array.pesdk_sprite_duration_option_titles).getOrNull(data.id)
            else -> null
        }
    }
}
