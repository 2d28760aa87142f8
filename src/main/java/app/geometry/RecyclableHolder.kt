/*
 * A pooled link node that can carry a Rect or Bitmap as its value and forms a singly linked chain
 * through next. owner tracks the chain's tail, so new items are appended there. Recycling a node
 * releases its value and returns the node to the companion pool of 10,000 slots. Through
 * ObjectPool.recycle, that in turn recycles the next node down the chain.
 */
package app.geometry

import android.graphics.Bitmap
import android.graphics.Rect

class RecyclableHolder : Recyclable {
    private var next: Recyclable? = null
    private var value: Any? = null
    /**
     * Starts as the node itself, so the first appended item links directly after this node.
     */
    private var owner: Recyclable = this

    override fun getParent(): Recyclable? {
        return next
    }

    override fun onRecycled() {
        // Resetting owner lets a reused holder start a new chain from itself.
        value = null
        owner = this
    }


    fun getOwner(): Recyclable {
        return owner
    }

    fun setOwner(owner: Recyclable) {
        this.owner = owner
    }

    override fun setParent(parent: Recyclable?) {
        this.next = parent
    }

    fun setValue(value: Any?) {
        this.value = value
    }

    /**
     * Links item after the current owner, so recycle() releases it with the rest of the chain.
     */
    fun <T : Recyclable> own(item: T): T {
        owner.setParent(item)
        owner = item
        return item
    }

    override fun recycle() {
        // Rect values go back to RectPool, and Bitmap values are freed with Bitmap.recycle.
        value?.let {
            when (it) {
                is Rect -> RectPool.recycleRect(it)
                is Bitmap -> it.recycle()
            }
        }
        value = null

        // Recycle the holder itself
        RecyclableHolder.recycle(this)
    }

    /**
     * The companion is the pool itself, so RecyclableHolder.obtain and RecyclableHolder.recycle
     * share one set of slots.
     */
    companion object : ObjectPool<RecyclableHolder>(
        10000,
        ::RecyclableHolder
    )
}
