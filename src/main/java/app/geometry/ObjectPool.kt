/*
 * Keeps a fixed number of reusable instances in a slot array and hands them out before creating
 * new ones. obtain claims the first filled slot, resetting the object if it is Resettable, or else
 * calls the creator. recycle first unlinks and recycles a Recyclable's chain, then stores the item
 * in the first empty slot. The overload taking a holder also appends the new object to that
 * holder's chain, so recycling the holder releases the object as well.
 */
package app.geometry

import android.graphics.Bitmap
import android.graphics.Rect
import java.util.concurrent.atomic.AtomicReferenceArray

open class ObjectPool<T : Any>(
    size: Int,
    private val creator: () -> T
) {

    /**
     * Each slot holds one idle instance or null; the atomic getAndSet and compareAndSet calls make
     * taking and storing single steps per slot.
     */
    private val items: AtomicReferenceArray<T?> = AtomicReferenceArray(size)

    open fun obtain(): T {
        val size = items.length()

        for (i in 0 until size) {
            // Emptying the slot while reading it is what claims the object, so two threads racing
            // on one slot cannot both receive it.
            val pooled = items.getAndSet(i, null)
            if (pooled != null) {
                if (pooled is Resettable) pooled.reset()
                return pooled
            }
        }
        // With every slot empty a fresh instance is built; it only enters the pool once it is
        // recycled.
        return creator()
    }


    /**
     * The child is linked after the holder's current owner and becomes the new owner, so the chain
     * grows at its tail. Bitmap and Rect cannot carry a link, so each is wrapped in a pooled
     * holder as its value; any other non-Recyclable type throws.
     */
    fun obtain(parent: RecyclableHolder?): T = obtain().also { child ->

        if (parent != null) {
            when (child) {
                is Recyclable -> {
                    parent.getOwner().setParent(child)
                    parent.setOwner(child)
                }

                is Bitmap -> {
                    val poolItem = RecyclableHolder.obtain()
                    poolItem.setValue(child)
                    parent.getOwner().setParent(poolItem)
                    parent.setOwner(poolItem)
                }

                is Rect -> {
                    val poolItem = RecyclableHolder.obtain()
                    poolItem.setValue(child)
                    parent.getOwner().setParent(poolItem)
                    parent.setOwner(poolItem)
                }

                else -> {
                    throw NotImplementedError("Obtain with pool not supported for class:${child.javaClass}")
                }
            }
        }
    }

    open fun recycle(item: T?) {
        if (item != null) {
            if (item is Recyclable) {
                val parent = item.getParent()

                // The link is cleared before the parent is recycled, so a pooled item never points
                // into a chain that is being torn down.
                item.setParent(null)
                // Recycling the parent repeats this step through its own parent, releasing the
                // rest of the chain.
                parent?.recycle()
                item.onRecycled()
            }

            val size = items.length()

            for (i in 0 until size) {
                // Stores only into an empty slot; with all 80 slots of an 80-slot pool filled, the
                // item is simply not kept.
                val stored = items.compareAndSet(i, null, item)

                if (stored) {
                    break
                }
            }
        }
    }

    fun onFinalized(item: T?) {
    }
}
