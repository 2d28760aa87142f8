package ly.img.android.pesdk.utils

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A list that readers walk by index while writers add to it. Writers never wait for readers, so an
 * object may be added from inside a walk over the list (a registration made while its event is
 * dispatched); the walk sees what was added before it reached the end.
 */
class ReadLockedList<T> {
    /**
     * Copy-on-write, so adds and removes never block a reader and a walk by index never throws on
     * them.
     */
    private val items = CopyOnWriteArrayList<T>()

    fun add(item: T) {
        items.add(item)
    }

    fun remove(item: T) {
        items.remove(item)
    }

    /** Returns true when there are items to walk; then [readUnlock] must follow. */
    fun readLock(): Boolean = items.isNotEmpty()

    /** The item at [index], or null past the end; call it between [readLock] and [readUnlock]. */
    operator fun get(index: Int): T? = items.getOrNull(index)

    fun readUnlock() {
    }
}
