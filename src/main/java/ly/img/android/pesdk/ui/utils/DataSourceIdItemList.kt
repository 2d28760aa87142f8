/*
 * Keeps a list of id-carrying items together with a map from id to item, so findById can answer
 * without scanning the list. The overridden add, set, remove, contains and indexOf calls forward
 * to open item-level methods, so a subclass can hook one place. The insert paths route through
 * registerId to fill the map, and the removal paths drop ids from it. Parcelling writes the list
 * through the superclass and then the map as key, class and value entries, and the parcel
 * constructor reads them back in that order.
 */
package ly.img.android.pesdk.ui.utils

import android.os.Parcel
import android.os.Parcelable
import panelitem.FilterCategoryItem
import items.MultiIdItem
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.utils.DataSourceArrayList

open class DataSourceIdItemList : DataSourceArrayList<AbstractIdItem?> {
    /**
     * Maps each id to the first item registered for it, and a MultiIdItem appears once for each of
     * its ids. The map is not tied to positions, so list elements sharing an id share one entry.
     */
    private val idMap = HashMap<String?, AbstractIdItem?>()

    constructor() : super()
    /**
     * Goes through addAll so the initial items also get their ids registered.
     */
    constructor(c: MutableCollection<out AbstractIdItem?>) : this() { addAll(c) }
    constructor(size: Int) : super(size)

    /**
     * Runs after the superclass has read the list and reads the map section in writeToParcel's
     * layout: a count, then for each entry a key and a class. The value follows only when the
     * class is non-null, matching the null marker written for null values.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        var c: Class<*>?
        var key: String?
        val idmapSize = parcel.readInt()
        for (i in 0 until idmapSize) {
            key = parcel.readString()
            c = parcel.readSerializable() as Class<*>?
            if (c != null) {
                idMap[key] = parcel.readValue(c.classLoader) as AbstractIdItem?
            }
        }
    }

    override fun add(index: Int, element: AbstractIdItem?) {
        insertItem(index, element)
    }

    override fun add(element: AbstractIdItem?): Boolean {
        return addItem(element)
    }

    /**
     * The superclass inserts first and each element is registered afterwards; the superclass's
     * result is returned unchanged.
     */
    override fun addAll(index: Int, elements: Collection<AbstractIdItem?>): Boolean {
        val result = super.addAll(index, elements)
        for (item in elements) {
            registerId(item)
        }
        return result
    }

    override fun addAll(elements: Collection<AbstractIdItem?>): Boolean {
        val result = super.addAll(elements)
        for (item in elements) {
            registerId(item)
        }
        return result
    }

    /**
     * The map is cleared after the contents are replaced and rebuilt in list order, so for a
     * shared id the earliest item in the new list owns it.
     */
    override fun setItems(list: MutableList<out AbstractIdItem?>) {
        super.setItems(list)
        idMap.clear()
        for (item in this) {
            registerId(item)
        }
    }

    open fun insertItem(index: Int, item: AbstractIdItem?) {
        registerId(item)
        super.add(index, item)
    }

    open fun addItem(item: AbstractIdItem?): Boolean {
        registerId(item)
        return super.add(item)
    }

    open fun containsItem(item: AbstractIdItem?): Boolean {
        return super.contains(item)
    }

    /**
     * The direct map is tried first, and only a miss with inheritedLookup set asks each
     * FilterCategoryItem's own list, in list order, stopping at the first hit. The nested call
     * uses the default false. Example: an id present only in a category's list returns that nested
     * item when inheritedLookup is true, and null otherwise.
     */
    @JvmOverloads
    fun findById(id: String?, inheritedLookup : Boolean = false): AbstractIdItem? {
        var result = idMap[id]
        if (result == null && inheritedLookup) {
            // Searches one level deep into the lists of folder items.
            for (item in this) {
                if (item is FilterCategoryItem) {
                    result = item.items.findById(id)
                    if (result != null) break
                }
            }
        }
        return result
    }

    open fun indexOfItem(item: AbstractIdItem?): Int {
        return super.indexOf(item)
    }

    open fun lastIndexOfItem(item: AbstractIdItem?): Int {
        return super.lastIndexOf(item)
    }

    override fun clear() {
        idMap.clear()
        super.clear()
    }

    override fun contains(element: AbstractIdItem?): Boolean {
        return containsItem(element)
    }

    /**
     * Requires a non-null item because its id is read with !!. The map entry for item.id is
     * dropped even when the list does not hold the item.
     */
    open fun removeItem(item: AbstractIdItem?): Boolean {
        idMap.remove(item!!.id)
        return super.remove(item)
    }

    /**
     * The replaced item's id is freed before the new item registers. So swapping in a different
     * item with the same id moves the map entry to the new item.
     */
    open fun setItem(index: Int, item: AbstractIdItem?): AbstractIdItem? {
        val oldItem = super.set(index, item)
        idMap.remove(oldItem?.id)
        registerId(item)
        return oldItem
    }

    override fun indexOf(element: AbstractIdItem?): Int {
        return indexOfItem(element)
    }

    override fun lastIndexOf(element: AbstractIdItem?): Int {
        return lastIndexOfItem(element)
    }

    override fun remove(element: AbstractIdItem?): Boolean {
        return removeItem(element)
    }

    /**
     * Drops the id of each non-null given element, whether or not it was in the list.
     */
    override fun removeAll(elements: Collection<AbstractIdItem?>): Boolean {
        val result = super.removeAll(elements)
        for (item in elements) {
            if (item != null) {
                idMap.remove(item.id)
            }
        }
        return result
    }

    /**
     * Ids are removed before the superclass call because the elements must still sit at these
     * indices to be read.
     */
    public override fun removeRange(fromIndex: Int, toIndex: Int) {
        for (i in fromIndex until toIndex) {
            idMap.remove(this[i]?.id)
        }
        super.removeRange(fromIndex, toIndex)
    }

    override fun set(index: Int, element: AbstractIdItem?): AbstractIdItem? {
        return setItem(index, element)
    }

    // Parcelable overrides
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // The map follows the superclass's list data. Each value is preceded by its class, written
        // as Serializable so the reader can get a class loader. A null value writes only a null
        // class.
        dest.writeInt(idMap.size)
        for (entry in idMap.entries) {
            val key = entry.key
            val value = entry.value
            dest.writeString(key)
            if (value != null) {
                dest.writeSerializable(value.javaClass)
                dest.writeValue(value)
            } else {
                dest.writeSerializable(null)
            }
        }
    }

    // The first item registered for an id keeps it.
    private fun registerId(item: AbstractIdItem?) {
        // A MultiIdItem claims each of its ids that is still free. Any other item claims item?.id,
        // so a null element registers under a null key.
        if (item is MultiIdItem) {
            for (id in item.ids) {
                if (!idMap.containsKey(id)) {
                    idMap[id] = item
                }
            }
        } else if(!idMap.containsKey(item?.id)){
            idMap[item?.id] = item
        }
    }


    /**
     * Android's Parcelable creator; createFromParcel uses the parcel constructor and so expects
     * the writeToParcel layout.
     */
    companion object CREATOR : Parcelable.Creator<DataSourceIdItemList> {
        override fun createFromParcel(source: Parcel): DataSourceIdItemList {
            return DataSourceIdItemList(source)
        }

        override fun newArray(size: Int): Array<DataSourceIdItemList?> {
            return arrayOfNulls(size)
        }

        @JvmStatic
        fun readFromParcel(parcel: Parcel, loader: ClassLoader?): DataSourceIdItemList {
            return readItems(parcel, loader)
        }

        /**
         * Reads a count followed by that many values and adds each with addItem, so the map is
         * rebuilt from the items with no separate map section. A negative count throws.
         */
        fun readItems(parcel: Parcel, loader: ClassLoader?): DataSourceIdItemList {
            var size: Int = parcel.readInt()
            if (size < 0) {
                throw RuntimeException("Is required to be not null")
            }
            val list = DataSourceIdItemList(size)
            while (size > 0) {
                list.addItem(parcel.readValue(loader) as AbstractIdItem?)
                size--
            }
            return list
        }
    }
}
