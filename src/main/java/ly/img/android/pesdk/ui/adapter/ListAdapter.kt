package ly.img.android.pesdk.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter of the editor's list views: each [AdapterItem] is shown with the view holder class and
 * the layout it names. A click is handed to the [OnItemClickListener]; a selectable item becomes the
 * list's selection.
 */
open class ListAdapter : RecyclerView.Adapter<ListAdapter.DataViewHolder<AdapterItem>>() {

    /** Told of each click on an item. */
    fun interface OnItemClickListener {
        fun onItemClick(item: AdapterItem?)
    }

    /** Shows one item in the view made from the item's layout. */
    abstract class DataViewHolder<in T : AdapterItem>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bindData(data: T)

        /** Shows whether the item is the list's selection. */
        open fun setSelectedState(selected: Boolean) {
            itemView.isSelected = selected
        }
    }

    var items: List<AdapterItem>? = null
        set(value) {
            field = value
            // The whole list is redrawn; no per-item diff is made.
            notifyDataSetChanged()
        }

    private var selection: AdapterItem? = null

    private var clickListener: OnItemClickListener? = null

    /**
     * View type (layout id) to holder class, filled by getItemViewType before onCreateViewHolder
     * asks for that type. Items that share a layout must share a holder class; the last one seen
     * wins.
     */
    private val holderClasses = HashMap<Int, Class<*>>()

    fun setData(items: List<AdapterItem>?) {
        this.items = items
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        clickListener = listener
    }

    /** Marks [item] as the list's selection. */
    fun setSelection(item: AdapterItem?) {
        val old = selection
        selection = item
        // Both the old and the new selection are redrawn, so only the new one shows as selected.
        // An item not in the list is skipped.
        invalidateItem(old)
        invalidateItem(item)
    }

    fun getSelection() = selection

    /** Shows the item again, after it changed. */
    fun invalidateItem(item: AdapterItem?) {
        val index = indexOf(item)
        if (index >= 0) notifyItemChanged(index)
    }

    /**
     * Uses equals and returns the first equal item; -1 for null, for no list, or when the item is
     * absent.
     */
    fun indexOf(item: AdapterItem?): Int = if (item == null) -1 else items?.indexOf(item) ?: -1

    override fun getItemCount() = items?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        // Only called for position < getItemCount, so items is set here.
        val item = items!![position]
        holderClasses[item.getItemType()] = item.getViewHolderClass()
        return item.getItemType()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder<AdapterItem> {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        @Suppress("UNCHECKED_CAST")
        return holderClasses.getValue(viewType).getConstructor(View::class.java).newInstance(view) as DataViewHolder<AdapterItem>
    }

    override fun onBindViewHolder(holder: DataViewHolder<AdapterItem>, position: Int) {
        val item = items!![position]
        holder.bindData(item)
        holder.setSelectedState(item == selection)
        // The listener captures the item bound at this position.
        holder.itemView.setOnClickListener {
            // The selection changes before the listener runs, so the listener sees it.
            if (item.selectsOnClick()) setSelection(item)
            clickListener?.onItemClick(item)
        }
    }
}
