package ly.img.android.pesdk.utils

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * A list that readers walk by index under a read lock while writers add to it.
 */
class ReadLockedList<T> {
    private val lock = ReentrantReadWriteLock()
    private val items = ArrayList<T>()

    fun add(item: T) {
        lock.writeLock().lock()
        try {
            items.add(item)
        } finally {
            lock.writeLock().unlock()
        }
    }

    fun remove(item: T) {
        lock.writeLock().lock()
        try {
            items.remove(item)
        } finally {
            lock.writeLock().unlock()
        }
    }

    /**
     * Takes the read lock and returns true when there are items; then [readUnlock] must follow.
     * Returns false, holding no lock, when the list is empty.
     */
    fun readLock(): Boolean {
        lock.readLock().lock()
        if (items.isEmpty()) {
            lock.readLock().unlock()
            return false
        }
        return true
    }

    /** The item at [index], or null past the end; call it between [readLock] and [readUnlock]. */
    operator fun get(index: Int): T? = items.getOrNull(index)

    fun readUnlock() {
        lock.readLock().unlock()
    }
}
