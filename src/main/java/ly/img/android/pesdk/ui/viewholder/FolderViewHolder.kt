package ly.img.android.pesdk.ui.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The view holder of a folder item (a filter category) in a list view; its layout is
 * `uires.ItemLayouts.folderItem`.
 */
open class FolderViewHolder(view: View) : RecyclerView.ViewHolder(view)
