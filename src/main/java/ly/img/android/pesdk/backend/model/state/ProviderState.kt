/*
 * Keeps Listener objects in a WeakCallSet: addListener registers one with addWeakCall and
 * removeListener drops it, with no notification logic here.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.WeakCallSet

open class ProviderState : ImglyState() {

    interface Listener

    protected class ListenerSet : WeakCallSet<Listener>()

    private val listeners = ListenerSet()

    fun addListener(listener: Listener) {
        listeners.addWeakCall(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    companion object
}
