/*
 * Binds one target object to the per-event calls of a StateCallRegistry and runs them on request.
 * The target sits behind WeakReferenceDelegate and can read back as null, so each call method and
 * invokeCallback first reads it and stops when it is absent. When the target is present,
 * construction runs the registry's initCall once. Each call method looks the event up in the
 * synchrony, main-thread or worker-thread map and passes this accessor, the target and the
 * calledFromOnAdded flag. scheduleCall hands callbacks to TimeOutObjects that report back through
 * onTimeOut into invokeCallback.
 */
package app.state.events

import events.StateAccessor
import events.StateCallRegistry
import delegate.WeakReferenceDelegate
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateModel
import ly.img.android.pesdk.utils.TimeOutObject

internal class EventAccessor(
    _instance: Any,
    accessorInterface: StateCallRegistry,
    private val initStates: MutableSet<String>,
    private var stateHandler: StateHandler,
) : StateAccessor, TimeOutObject.Callback<StateAccessor.Callback> {

    /**
     * Set to null by release; every reader handles the null case.
     */
    private var instance by WeakReferenceDelegate<Any?>(_instance)

    private val synchronyCalls = accessorInterface.synchronyCalls
    private val mainThreadCalls = accessorInterface.mainThreadCalls
    private val workerThreadCalls = accessorInterface.workerThreadCalls
    /**
     * Holds one TimeOutObject per callback, reused by later scheduleCall calls with that callback.
     */
    private val timeOutObjects = HashMap<StateAccessor.Callback, TimeOutObject<StateAccessor.Callback>>()

    init {
        instance?.let {
            accessorInterface.initCall(this, it, false)
        }
    }

    override fun onTimeOut(callback: StateAccessor.Callback) {
        invokeCallback(callback)
    }

    override fun scheduleCall(
        timeout: Int,
        rawObject: Any,
        callback: StateAccessor.Callback
    ) {
        // The TimeOutObject is created and wired to this accessor only the first time a callback
        // is seen.
        timeOutObjects.getOrPut(callback) { TimeOutObject<StateAccessor.Callback>().setCallback(this) }.setTimeOut(timeout, callback)
    }

    override fun <T : StateModel> getState(stateClass: Class<T>): T {
        return stateHandler[stateClass]
    }

    /**
     * Answers from the initStates set given at construction, not from the call maps.
     */
    override fun hasEvent(event: String): Boolean {
        return initStates.contains(event)
    }

    /**
     * Returns false only when a call exists but the target is gone; an event with no call still
     * returns true.
     */
    fun callMainThreadEvent(event: String, calledFromOnAdded: Boolean): Boolean {
        val stateCall = mainThreadCalls[event]
        if (stateCall != null) {
            stateCall(
                this,
                instance ?: return false,
                calledFromOnAdded
            )
        }

        return true
    }

    fun callSynchronyEvent(event: String, calledFromOnAdded: Boolean): Boolean {
        val call = synchronyCalls[event]
        if (call != null) {
            call(
                this,
                instance ?: return false,
                calledFromOnAdded
            )
        }

        return true
    }

    /**
     * Follows the same lookup and return rule as callMainThreadEvent, using the worker-thread map.
     */
    fun callWorkerThreadEvent(event: String, calledFromOnAdded: Boolean): Boolean {

        val stateCall = workerThreadCalls[event]
        if (stateCall != null) {
            stateCall(
                this,
                instance ?: return false,
                calledFromOnAdded
            )
        }
        return true
    }

    fun <T : StateAccessor.Callback> invokeCallback(callback: T) {
        // Does nothing after release, so timed-out callbacks fired later are dropped.
        val instance = instance ?: return
        callback(this, instance)
    }

    /**
     * After this, the call methods return false for events that have a call.
     */
    fun release() {
        instance = null
    }

}
