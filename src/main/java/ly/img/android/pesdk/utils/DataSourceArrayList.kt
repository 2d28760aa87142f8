package ly.img.android.pesdk.utils

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A list the settings hold as a data source of list views. It is parcelled with the settings:
 * its elements are written with [Parcel.writeValue], so they must be values a Parcel can hold
 * (Parcelable, String, boxed numbers...). Its [Callback]s are told of each change made through it.
 */
open class DataSourceArrayList<T> : ArrayList<T>, Parcelable {

    constructor() : super()
    constructor(c: Collection<T>) : super(c)
    constructor(initialCapacity: Int) : super(initialCapacity)

    /** Reads the elements written by [writeToParcel]. */
    protected constructor(parcel: Parcel) : super(readElements<T>(parcel))

    /** Told of the changes of a list, as they are made. */
    interface Callback {
        fun onListChanged(data: List<*>)
        fun onItemChanged(data: List<*>, index: Int)
        fun onItemAdded(data: List<*>, index: Int)
        fun onItemRangeAdded(data: List<*>, start: Int, count: Int)
        fun onItemMoved(data: List<*>, from: Int, to: Int)
        fun onBeforeItemRemoved(data: List<*>, index: Int)
        fun onItemRemoved(data: List<*>, index: Int)
        fun onItemRangeRemoved(data: List<*>, start: Int, count: Int)
    }

    /**
     * Copy-on-write, so a callback added while others are being told doesn't break the running
     * loop.
     */
    private val callbacks = CopyOnWriteArrayList<Callback>()

    fun addCallback(callback: Callback) {
        callbacks += callback
    }

    override fun add(element: T): Boolean {
        super.add(element)
        // The new element sits at the end, at index size - 1.
        callbacks.forEach { it.onItemAdded(this, size - 1) }
        return true
    }

    override fun add(index: Int, element: T) {
        super.add(index, element)
        callbacks.forEach { it.onItemAdded(this, index) }
    }

    /**
     * Goes through the indexed overload so an append also reports one range event.
     */
    override fun addAll(elements: Collection<T>) = addAll(size, elements)

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        val changed = super.addAll(index, elements)
        // No event when nothing was added, as with an empty collection.
        if (changed) callbacks.forEach { it.onItemRangeAdded(this, index, elements.size) }
        return changed
    }

    override fun set(index: Int, element: T): T {
        val old = super.set(index, element)
        callbacks.forEach { it.onItemChanged(this, index) }
        return old
    }

    override fun removeAt(index: Int): T {
        // Told before the removal so listeners can still read the element at index.
        callbacks.forEach { it.onBeforeItemRemoved(this, index) }
        val old = super.removeAt(index)
        callbacks.forEach { it.onItemRemoved(this, index) }
        return old
    }

    override fun remove(element: T): Boolean {
        val index = indexOf(element)
        // Removes through removeAt so both the before and after events are sent.
        if (index >= 0) removeAt(index)
        return index >= 0
    }

    override fun removeRange(fromIndex: Int, toIndex: Int) {
        super.removeRange(fromIndex, toIndex)
        // The count is toIndex - fromIndex; removing 2 until 5 reports 3 items from 2.
        callbacks.forEach { it.onItemRangeRemoved(this, fromIndex, toIndex - fromIndex) }
    }

    override fun clear() {
        super.clear()
        // A clear reports one whole-list change, not one removal per item.
        callbacks.forEach { it.onListChanged(this) }
    }

    /** Replaces the elements of this list with those of [list]. */
    open fun setItems(list: MutableList<out T>) {
        // A replacement therefore sends a list change, then one range add from 0.
        clear()
        addAll(list)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The size goes first so readElements knows how many values follow.
        dest.writeInt(size)
        forEach { dest.writeValue(it) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DataSourceArrayList<*>> {
            // The element type isn't in the parcel, so the list comes back with Any? elements;
            // callbacks are not written and start empty.
            override fun createFromParcel(source: Parcel) = DataSourceArrayList<Any?>(source)
            override fun newArray(size: Int) = arrayOfNulls<DataSourceArrayList<*>>(size)
        }

        private fun <T> readElements(parcel: Parcel): List<T> {
            val size = parcel.readInt()
            val list = ArrayList<T>(size)
            repeat(size) {
                @Suppress("UNCHECKED_CAST")
                list.add(parcel.readValue(DataSourceArrayList::class.java.classLoader) as T)
            }
            return list
        }
    }
}
