/*
 * Keeps event listeners grouped by event name and delivers events to them, with both maps guarded
 * by one read-write lock. register records each callback's events and adds the callback to each
 * event's list. unregister uses those recorded events to find the lists to remove it from.
 * dispatch reads under the read lock, so dispatches can overlap while register and unregister
 * wait.
 */
package app.state.events

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class CallbackRegistry {
    private val lock = ReentrantReadWriteLock()

    /**
     * Callbacks registered without events are kept under the null key and receive every event. The
     * lists copy on write, so a callback may unregister itself while it is dispatched to.
     */
    private val listenersByEvent: MutableMap<String?, MutableList<StateHandler.EventListener>> = mutableMapOf()
    /**
     * Remembers each callback's events so unregister knows which lists to search.
     */
    private val eventsByCallback: MutableMap<StateHandler.EventListener, Array<String?>> = mutableMapOf()

    /**
     * An empty array files the callback under the null key; arrayOf("A", "B") adds it to both the
     * "A" and "B" lists.
     */
    fun register(callback: StateHandler.EventListener, events: Array<String?>): Any = lock.write {
        eventsByCallback[callback] = events
        if (events.isEmpty()) {
            return@write listenersByEvent.getOrPut(null) { CopyOnWriteArrayList() }.add(callback)
        }
        events.forEach {
            listenersByEvent.getOrPut(it) { CopyOnWriteArrayList() }.add(callback)
        }
    }

    /**
     * For a callback never registered, events is null, so only the null-key list is tried.
     */
    fun unregister(callback: StateHandler.EventListener): Any? = lock.write {
        val events = eventsByCallback.remove(callback)
        if (events.isNullOrEmpty()) {
            return@write listenersByEvent[null]?.remove(callback)
        }
        events.forEach {
            listenersByEvent[it]?.remove(callback)
        }
    }

    fun dispatch(event: String, isRedo: Boolean) = lock.read {
        // Catch-all listeners run before the listeners registered for this event.
        listenersByEvent[null]?.forEach { it.onEvent(event, isRedo) }
        listenersByEvent[event]?.run {
            forEach { listener -> listener.onEvent(event, isRedo) }
        }
    }
}
